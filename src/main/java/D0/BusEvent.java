/*
 * Base type of the events posted on the event bus.
 */
package D0;

import events.BaseSegment;

public class BusEvent extends BaseSegment {
}
