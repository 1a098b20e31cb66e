package scan;

public class CameraDevice {
}
