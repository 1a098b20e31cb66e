/*
 * How a device exchanges data with the host: connection, broadcast, or unknown.
 */
package icdevice;

public enum DeviceCommunicationType {
    ICDeviceCommunicationTypeUnknown,
    ICDeviceCommunicationTypeConnect,
    ICDeviceCommunicationTypeBroadcast,
}
