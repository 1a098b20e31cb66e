package ble;

public interface BleInterface {
}
