package ble;

public class BleCommandHandler {
}
