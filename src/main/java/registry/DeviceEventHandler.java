/*
 * Feeds the BLE device registry (a RoomManager after init) from the EventBus. mode 0 takes the
 * adapter-state events: a BleStatePayload under code 0 becomes the registry's state. Every event,
 * whatever its mode (0 state, 1 device message, 2 scan, 3 tagged value), then lets the registry
 * re-run its pending entries, which it only does while the adapter is powered on.
 */
package registry;

import app.room.RoomManager;

import events.BaseSegment;
import events.EventListener2;

import payloads.BleStatePayload;

import refreshReviews.MessageCodeMapper;

import subtitle.model.SegmentState;

public final class DeviceEventHandler implements EventListener2 {
    public final RoomManager registry;
    public final int mode;

    public DeviceEventHandler(RoomManager registry, int mode) {
        this.registry = registry;
        this.mode = mode;
    }

    @Override
    public void handleEvent(BaseSegment event) {
        if (this.mode == 0) {
            SegmentState state = (SegmentState) event;
            if (MessageCodeMapper.ordinal(state.index) == 0 && state.track instanceof BleStatePayload) {
                this.registry.owner = ((BleStatePayload) state.track).bleState;
            }
        }
        this.registry.refreshStates();
    }
}
