/*
 * Feeds the BLE device registry (a RoomManager after init) with signal-strength events: each one
 * lets the registry re-run its pending entries.
 */
package scan;

import app.room.RoomManager;

import events.BaseSegment;
import events.EventListener2;

public final class ScanEventHandler implements EventListener2 {
    public final RoomManager registry;

    public ScanEventHandler(RoomManager registry) {
        this.registry = registry;
    }

    @Override
    public void handleEvent(BaseSegment event) {
        this.registry.refreshStates();
    }
}
