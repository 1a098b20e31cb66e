/*
 * A scale/ruler device of the IC device manager, known by its MAC address.
 */
package icinfo;

public class BleDevice2 {
    /** 设备MAC地址, 如 AA:BB:CC:DD:EE:FF */
    public String macAddress;
}
