/*
 * Plain holder of a device MAC address string and integer flags.
 */
package cn.galvilio.icdevicemanager;

public final class DeviceRecord {
    public String macAddress;
    public int flags;
}
