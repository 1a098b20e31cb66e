/*
 * Outcome of restoring the phone's original Wi-Fi after a device hotspot session. As a Wi-Fi
 * connection callback, a connected result counts as restored and a failure as not restored.
 */
package com.pelverex.ai;

public interface WifiConnectionCallback extends ChatCallback {
    void onWifiRestored(String ssid);

    void onWifiRestoreFailed(String ssid, String reason);

    @Override
    default void onWifiConnected(String ssid) {
        onWifiRestored(ssid);
    }

    @Override
    default void onWifiConnectFailed(String ssid, String reason) {
        onWifiRestoreFailed(ssid, reason);
    }

    @Override
    default void onReceived(String text) {
    }

    @Override
    default void onUpdated(String text, String original) {
    }
}
