/*
 * Reports the result of a device WiFi connection request on the UI thread. WifiNetworkCallback
 * posts it, and it reaches the activity through the callback's fragment. Type 0 shows the failure
 * toast, and any other value shows the success toast, both long.
 */
package app.audio.ui;

import android.widget.Toast;

/**
 * 显示WiFi连接结果的Toast信息
 */
public final class WifiConnectToastRunnable implements Runnable {
    public final WifiNetworkCallback callback;

    public WifiConnectToastRunnable(WifiNetworkCallback callback, int type) {
        this.type = type;
        this.callback = callback;
    }

    public final int type;

    @Override

    public final void run() {
        switch (type) {
            case 0:
                Toast.makeText(callback.fragment.activity, "连接设备WiFi失败，请手动连接", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(callback.fragment.activity, "已成功连接到设备WiFi", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
