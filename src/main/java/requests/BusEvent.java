/*
 * A request posted on the event bus: its code and its payload (null for an unfiltered request).
 */
package requests;

import events.BaseSegment;

import hub.EventHub;

public class BusEvent extends BaseSegment {
    public Object code;
    public EventHub payload;
}
