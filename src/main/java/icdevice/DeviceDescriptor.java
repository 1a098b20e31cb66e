/*
 * Mutable holder with public fields for a device's type, communication type, sequence and channel.
 */
package icdevice;

public final class DeviceDescriptor {

    public DeviceType deviceType;
    public DeviceCommunicationType communicationType;
    public int sequence;
    public int channel;

}
