/*
 * Reports a failed device reconnection for the ConnectDeviceActivity held in the connection state,
 * with message as the error detail. Both modes do nothing once the state is connected. Mode 0
 * always clears the reconnecting flag, dismisses the loading dialog and shows a long toast. Other
 * modes act only while a reconnect is still marked in progress, and they use a short toast.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.TtsDeviceSession;

public final class ReconnectTask implements Runnable {
    public final int mode;
    public final TtsDeviceSession connection;
    public final String message;

    public ReconnectTask(TtsDeviceSession state, String text, int mode) {
        this.mode = mode;
        connection = state;
        message = text;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                TtsDeviceSession state = connection;
                if (!state.connected) {
                    // state.host is cast to ConnectDeviceActivity, so this task only works for a
                    // state created with that activity as its host.
                    ConnectDeviceActivity deviceActivity = (ConnectDeviceActivity) state.host;
                    deviceActivity.reconnecting = false;
                    deviceActivity.dismissLoadingDialog();
                    Toast.makeText(deviceActivity, "重连失败: " + message, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                TtsDeviceSession currentState = connection;
                if (!currentState.connected) {
                    ConnectDeviceActivity currentActivity = (ConnectDeviceActivity) currentState.host;
                    // Checking reconnecting first means that when both modes run for one failed
                    // attempt, only the first to arrive shows a toast.
                    if (currentActivity.reconnecting) {
                        currentActivity.reconnecting = false;
                        currentActivity.dismissLoadingDialog();
                        Toast.makeText(currentActivity, "重连错误: " + message, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }
}
