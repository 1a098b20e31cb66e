/*
 * Result of checking the device Wi-Fi: valid is true when the phone is on the target SSID and the
 * device API answers; otherwise detail carries the reason.
 */
package com.pelverex.ai;

public interface WifiValidationCallback extends Marker {
    void onValidated(boolean valid, String detail);
}
