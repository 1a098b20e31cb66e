/*
 * Event payload with a copy of a known device's record (the scan cache answers a search with it).
 */
package payloads;

import icdevice.DeviceType;

public class DisconnectPayload extends data.DataHolder {
    public String address;
    public String firmwareVersion;
    public Object advertisementData;
    public DeviceType deviceType;
    public int reserved;
    public int rssi;
    public int txPowerLevel;
    public int connectionState;
    public int bondState;
    public int scanCount;
}
