/*
 * Where a routed event comes from: index tells the target which of its sources sent it.
 */
package events;

public class EventSource {
    public final int index;

    public EventSource(int index) {
        this.index = index;
    }
}
