/*
 * Two-state connection flag for a device: connected or disconnected.
 */
package icdevice;

public enum DeviceConnectState {
    ICDeviceConnectStateConnected,
    ICDeviceConnectStateDisconnected,
}
