/*
 * A plain mutable record of one Bluetooth device: its address, types, bond and connection states,
 * firmware version, name, signal strength, scan count, service UUIDs and transmit power. All
 * fields are public, and it has no behaviour.
 */
package app.ble.handler;

import icdevice.DeviceCommunicationType;
import icdevice.DeviceConnectState;
import icdevice.DeviceType;

import java.util.List;

public final class DeviceRecord {
    public String address;
    public DeviceType deviceType;
    public DeviceType advertisementData;
    public int bondState;
    public int connectionState;
    public DeviceCommunicationType communicationType;
    public String firmwareVersion;
    public DeviceConnectState connectState;
    public String name;
    public int rssi;
    public int scanCount;
    public List serviceUuids;
    public int txPowerLevel;
}
