/*
 * Where the forwarded load events of a playlist's sources go: the listener, called on the thread
 * of handler (a common.TaskHandler).
 */
package player;

import source.LoadEventListener;

public final class EventDispatcher {

    public final Object handler;
    public final LoadEventListener listener;

    public EventDispatcher(Object handler, LoadEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
