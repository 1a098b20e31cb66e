/*
 * Target of validateWifiAndDispatch: the captured activity, SSID and connection callback that the
 * validation result is reported to.
 */
package com.pelverex.ai;

public interface WifiValidationListener extends Marker {
}
