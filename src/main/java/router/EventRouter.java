/*
 * Routes the SDK's scan notices and BLE commands to the BLE handler, once it exists.
 */
package router;

import app.ble.handler.BleHandler;

import events.BaseSegment;
import events.EventListener2;

public final class EventRouter implements EventListener2 {
    public static EventRouter instance;

    @Override
    public void handleEvent(BaseSegment event) {
        BleHandler handler = BleHandler.singleton;
        if (handler != null && event instanceof scanevents.ScanNotice) {
            handler.onEvent(event);
        }
    }
}
