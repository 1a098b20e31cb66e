/*
 * Receives an event routed through a task: the source's index, the event's key and its payload.
 */
package events;

public interface EventTarget {
    void deliver(int index, EventKey key, EventData data);
}
