/*
 * A command for the BLE layer, posted on the event bus: its type (5 the current user, 8 the device
 * list, ...) and payload.
 */
package bleevents;

import events.BaseSegment;

public class BleCommand extends BaseSegment {
    public int type;
    public Object payload;
}
