/*
 * Reports a failed reconnect to the ConnectDeviceActivity that hosts a TtsDeviceSession. While the
 * session is still not connected, it clears the reconnecting flag, dismisses the loading dialog
 * and toasts the captured message. Kind 0 acts only when a reconnect is in progress and uses a
 * short toast; other kinds act regardless of that flag and use a long toast.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.TtsDeviceSession;

public final class ReconnectToastTask2 implements Runnable {
    public final int kind;
    public final TtsDeviceSession holder;
    public final String message;

    public ReconnectToastTask2(TtsDeviceSession ttsDeviceSession, String string2, int n) {
        this.kind = n;
        this.holder = ttsDeviceSession;
        this.message = string2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ConnectDeviceActivity connectDeviceActivity;
                // connected is read when the task runs, so a session that recovered after the task
                // was posted shows no error.
                if (!this.holder.connected && (connectDeviceActivity = (ConnectDeviceActivity) this.holder.host).reconnecting) {
                    connectDeviceActivity.reconnecting = false;
                    connectDeviceActivity.dismissLoadingDialog();
                    Toast.makeText(connectDeviceActivity, "\u91cd\u8fde\u9519\u8bef: " + this.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
        }
        if (this.holder.connected) return;
        ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) this.holder.host;
        connectDeviceActivity.reconnecting = false;
        connectDeviceActivity.dismissLoadingDialog();
        Toast.makeText(connectDeviceActivity, "\u91cd\u8fde\u5931\u8d25: " + this.message, Toast.LENGTH_LONG).show();
    }
}
