/*
 * Payload of a request posted on the event bus.
 */
package hub;

public class EventHub {
}
