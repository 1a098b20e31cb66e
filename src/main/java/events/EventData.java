/*
 * Payload of a routed event; targets cast it to the type their key implies.
 */
package events;

public class EventData {
}
