/*
 * Event of the device scan, posted on the EventBus.
 */
package scanning;

import events.BaseSegment;

public class ScanEvent extends BaseSegment {
}
