/*
 * Shows a reconnection error (mode 0, short toast) or failure (any other mode, long toast) on the
 * session's host, but only if the session is still not connected when the task runs.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class ReconnectToastTask implements Runnable {
    public final int mode;
    public final com.pelverex.ai.service.TtsDeviceSession service;
    public final String message;

    public ReconnectToastTask(com.pelverex.ai.service.TtsDeviceSession service, String message, int i) {
        this.mode = i;
        this.service = service;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                com.pelverex.ai.service.TtsDeviceSession ms = this.service;
                // The host must be a DeviceSelectActivity, or the cast throws.
                if (!ms.connected) Toast.makeText((DeviceSelectActivity) ms.host, "重连错误: " + this.message, Toast.LENGTH_SHORT).show();
                break;
            default:
                com.pelverex.ai.service.TtsDeviceSession ms2 = this.service;
                if (!ms2.connected) Toast.makeText((DeviceSelectActivity) ms2.host, "重连失败: " + this.message, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
