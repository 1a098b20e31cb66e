package device.data;

public class RecorderHolder {
}
