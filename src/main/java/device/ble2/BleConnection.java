package device.ble2;

public class BleConnection {
}
