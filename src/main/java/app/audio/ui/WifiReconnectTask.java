/*
 * Reaches the FileFragment through the service's target, cast to DispatchingCallback, whose
 * secondary is cast to FileFragment. Mode 0 only announces the Wi-Fi connection, and any other
 * mode may start a reconnect.
 */
package app.audio.ui;

import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.MultiRoleCallback;

public final class WifiReconnectTask implements Runnable {
    public final int mode;
    public final MultiRoleCallback service;

    public WifiReconnectTask(MultiRoleCallback multiRoleCallback, int i) {
        this.mode = i;
        this.service = multiRoleCallback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DispatchingCallback dispatchingCallback2 = (DispatchingCallback)this.service.target;
                ((FileFragment)dispatchingCallback2.secondary).getClass();
                FileFragment.showMessage("已连接设备WiFi，正在获取文件列表...");
                return;
            default:
                DispatchingCallback dispatchingCallback = (DispatchingCallback)this.service.target;
                FileFragment fileFragment = (FileFragment)dispatchingCallback.secondary;
                // A reconnect starts only when autoReconnect is on and reconnecting is false, so a
                // run that arrives while a reconnect is in progress does nothing.
                if (fileFragment.autoReconnect && !fileFragment.reconnecting) {
                    FileFragment.showMessage("正在重连设备WiFi...");
                    ((FileFragment)dispatchingCallback.secondary).reconnectWifi();
                    return;
                } else {
                    return;
                }
        }
    }
}
