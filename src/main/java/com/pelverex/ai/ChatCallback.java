/*
 * Callbacks for new and updated chat text, and for Wi-Fi connection success or failure by SSID.
 */
package com.pelverex.ai;

public interface ChatCallback {
    void onReceived(String text);
    void onUpdated(String text, String original);
    void onWifiConnected(String ssid);
    void onWifiConnectFailed(String ssid, String reason);
}
