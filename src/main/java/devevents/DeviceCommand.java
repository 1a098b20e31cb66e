/*
 * A command for the device manager, posted on the event bus: its type (1 add devices, ...) and
 * payload.
 */
package devevents;

import events.BaseSegment;

public class DeviceCommand extends BaseSegment {
    public int type;
    public Object payload;
}
