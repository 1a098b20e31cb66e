/*
 * Event carrying a device's signal strength, posted on the EventBus.
 */
package rssi;

import events.BaseSegment;

public class RssiEvent extends BaseSegment {
}
