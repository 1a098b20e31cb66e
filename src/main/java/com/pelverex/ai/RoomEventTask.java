/*
 * Runs small UI jobs for the simultaneous interpretation screen, reached through a
 * RoomEventListener and chosen by the action code. Actions 0 and 2 both refresh the Bluetooth
 * status. Action 1 disconnects the room WebSocket if there is one, then stops and resets
 * translation. Any other action scrolls the hint text.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.RoomWebSocketManager;

public final class RoomEventTask implements Runnable {
    public final int action;
    public final RoomEventListener host;

    public RoomEventTask(RoomEventListener listener, int action) {
        this.action = action;
        host = listener;
    }


    @Override
    public final void run() {
        RoomEventListener listener = host;
        switch (action){
            case 0:
                int initValue = SimultaneousInterpretationActivity.INIT_VALUE;
                listener.activity.updateBluetoothStatus();
                break;
            case 1:
                SimultaneousInterpretationActivity interpretation = host.activity;
                RoomWebSocketManager socketManager = interpretation.webSocketClient;
                // With no socket, only the disconnect is skipped; stopping and resetting
                // translation still run.
                if (socketManager != null)
                    socketManager.disconnect();
                interpretation.stopTranslation();
                interpretation.resetTranslationState();
                break;
            case 2:
                initValue = SimultaneousInterpretationActivity.INIT_VALUE;
                listener.activity.updateBluetoothStatus();
                break;
            default:
                SimultaneousInterpretationActivity screen = host.activity;
                // Scroll the text view so its last line stays visible
                int offset = screen.hintText.getLayout().getLineTop(screen.hintText.getLineCount()) - screen.hintText.getHeight();
                if (offset > 0) {
                    screen.hintText.scrollTo(0, offset);
                    break;
                } else {
                    screen.hintText.scrollTo(0, 0);
                    break;
                }
        }

    }
}
