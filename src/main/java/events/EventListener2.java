/*
 * Receives the device-manager events (segments) posted on the event hub. Implementations name the
 * callback onEvent or handleEvent; each default hands over to the other, so one of the two must be
 * overridden.
 */
package events;

public interface EventListener2 {
    default void onEvent(BaseSegment event) {
        handleEvent(event);
    }

    default void handleEvent(BaseSegment event) {
        onEvent(event);
    }
}
