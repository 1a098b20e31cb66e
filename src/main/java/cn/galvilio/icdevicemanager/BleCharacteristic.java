/*
 * A characteristic discovered on a device, with its identifier and property flags.
 */
package cn.galvilio.icdevicemanager;

public class BleCharacteristic {
    public String macAddress;
    public int flags;
}
