package camera.params;

public class CameraOptions {
}
