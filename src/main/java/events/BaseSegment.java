/*
 * Base of the events posted on the device-manager event hub.
 */
package events;

public class BaseSegment {
}
