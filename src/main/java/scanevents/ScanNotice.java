/*
 * A notice of the BLE scan, posted on the event bus.
 */
package scanevents;

import events.BaseSegment;

public class ScanNotice extends BaseSegment {
}
