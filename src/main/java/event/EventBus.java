/*
 * Posting side of the device-manager event bus for the BLE scan and TTS device code; the events go
 * to the listeners registered on events.EventBus.
 */
package event;

import events.BaseSegment;

public final class EventBus {
    private EventBus() {
    }

    public static void post(BaseSegment event) {
        events.EventBus.post(event);
    }
}
