package device.ble;

public class ResponseListener {
}
