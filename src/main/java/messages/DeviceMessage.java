/*
 * Event about one device, handled by ManagerEventListener's device path: type is the message code
 * (mapped to a case by MessageCodeMapper.ordinal) and data the payload whose shape depends on it.
 */
package messages;

import events.BaseSegment;
import icinfo.BleDevice2;
import L4.ComponentHolder;

public class DeviceMessage extends BaseSegment {
    public BleDevice2 device;
    public Object type;
    public ComponentHolder data;
}
