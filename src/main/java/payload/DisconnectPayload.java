/*
 * What a BLE scan result says about a device of the device-manager SDK: its type and way of
 * communication, the model's flags, sequence and subtype, the weight range and extra bits from
 * the advertisement, and the id, name and signal strength it is reported with.
 */
package payload;

import icdevice.DeviceCommunicationType;
import icdevice.DeviceType;

public class DisconnectPayload extends data.DataHolder {
    public DeviceType type;
    public DeviceCommunicationType communicationType;
    public int flags;
    public int sequence;
    public int subtype;
    public int weightRange;
    public int extra;
    public int category;
    public int rssi;
    public String deviceId;
    public String displayName;
}
