/*
 * A pending state report for one device: its type, label and OTA mode, whether it was handled
 * and whether the first report is still to come.
 */
package registry;

import devices.BleDevice;

public class DeviceEntry {
    public BleDevice device;
    public int type;
    public String label;
    public icdevice.OtaMode mode;
    public boolean processed;
    public boolean firstReport;
}
