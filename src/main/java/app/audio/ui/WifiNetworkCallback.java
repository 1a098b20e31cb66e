/*
 * Receives the system's result for a device WiFi network request for one SSID. These callbacks
 * arrive off the UI thread, so both outcomes pass their toast to runOnUiThread, and only the
 * available case changes networking.
 */
package app.audio.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import app.logging.AppLog;

public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {//监听设备WiFi网络的连接结果，可用时将进程绑定到该网络
    public final String ssid;
    public final WifiConnectFragment fragment;
    public final ConnectivityManager connectivityManager;

    public WifiNetworkCallback(WifiConnectFragment fragment, String ssid, ConnectivityManager connectivityManager) {
        super();
        this.fragment = fragment;
        this.ssid = ssid;
        this.connectivityManager = connectivityManager;
    }

    @Override

    public final void onAvailable(Network network) {
        super.onAvailable(network);
        // The available SSID is logged under the ChannelFragment tag, and the success toast is
        // queued.
        AppLog.logAppend(new StringBuilder("WiFi网络已可用: "), ssid, "ChannelFragment");
        fragment.activity.runOnUiThread(new WifiConnectToastRunnable(this, 1));
        // Binding sends the whole process's network traffic over this WiFi network until it is
        // unbound.
        connectivityManager.bindProcessToNetwork(network);
    }

    @Override
    public final void onUnavailable() {
        super.onUnavailable();
        // No binding happens on this path. It only logs the SSID and queues the failure toast.
        Log.e("ChannelFragment", "WiFi网络不可用: " + ssid);
        fragment.activity.runOnUiThread(new WifiConnectToastRunnable(this, 0));
    }
}
