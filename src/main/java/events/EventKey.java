/*
 * Identifies what a routed event is about; targets compare keys by identity.
 */
package events;

public class EventKey {
}
