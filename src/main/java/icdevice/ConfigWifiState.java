/*
 * Wi-Fi configuration states: success, two in-progress connecting stages, and four distinct
 * failure outcomes.
 */
package icdevice;

public enum ConfigWifiState {
    ICConfigWifiStateSuccess,
    ICConfigWifiStateWifiConnecting,
    ICConfigWifiStateServerConnecting,
    ICConfigWifiStateWifiConnectFail,
    ICConfigWifiStateServerConnectFail,
    ICConfigWifiStatePasswordFail,
    ICConfigWifiStateFail,
}
