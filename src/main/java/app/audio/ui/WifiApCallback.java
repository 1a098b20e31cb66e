/*
 * Receives an access point SSID and password and hands them to MainActivity.connectToWifi, with a
 * ChannelManager of kind 10 that wraps this callback to take the connection result.
 */
package app.audio.ui;

import com.pelverex.ai.MainActivity;
import com.pelverex.ai.ResultCallback;
import com.pelverex.ai.service.ChannelManager;

public final class WifiApCallback implements ResultCallback {
    public final VlcVideoFragment owner;
    public final MainActivity activity;

    public WifiApCallback(VlcVideoFragment fragment, MainActivity mainActivity) {
        this.owner = fragment;
        this.activity = mainActivity;
    }

    @Override
    public final void onResult(String ssid, String password) {
        // Only the SSID goes into the log; the password is passed on but never logged.
        android.util.Log.d("VLCVideoFragment", "收到WiFi AP信息 - SSID: " + ssid + ", 开始连接WiFi");
        ChannelManager listener = new ChannelManager(this, 10);
        activity.connectToWifi(ssid, password, listener, true);
    }
}
