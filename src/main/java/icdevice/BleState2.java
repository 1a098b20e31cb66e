/*
 * Bluetooth adapter states, ranging from unknown or unsupported through powered on to exception.
 */
package icdevice;

public enum BleState2 {
    ICBleStateUnknown,
    ICBleStateUnsupported,
    ICBleStateUnauthorized,
    ICBleStatePoweredOff,
    ICBleStatePoweredOn,
    ICBleStateException,
}
