/*
 * Captured arguments of a device Wi-Fi validation request: the MainActivity, the target SSID and
 * the connection callback that receives the result.
 */
package com.melnovel.melnovel.platforms.tmd;

import com.pelverex.ai.WifiValidationListener;

public final class WifiValidationRequest implements WifiValidationListener {
    public final Object activity;
    public final Object ssid;
    public final Object callback;

    public WifiValidationRequest(Object activity, Object ssid, Object callback) {
        this.activity = activity;
        this.ssid = ssid;
        this.callback = callback;
    }
}
