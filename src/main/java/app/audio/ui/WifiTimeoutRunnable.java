/*
 * Holds delayed steps of FileFragment's device-AP import session, with the step chosen by mode.
 * Mode 0 handles a Wi-Fi connect timeout, either scheduling a retry or failing the import. Any
 * other mode starts the automatic connection to the device Wi-Fi. Both do nothing once the session
 * is no longer active.
 */
package app.audio.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelverex.ai.MainActivity;

public final class WifiTimeoutRunnable implements Runnable {
    public final int mode;
    public final FileFragment fragment;
    public final MainActivity activity;

    public WifiTimeoutRunnable(final FileFragment fragment, final MainActivity activity, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                // A timeout that fires after the session ended or after Wi-Fi connected is
                // ignored.
                if (!this.fragment.importSessionActive || this.fragment.wifiConnected) {
                    return;
                }
                final FileFragment fragment = this.fragment;
                fragment.logSessionEvent("session_ap_wifi_connect_timeout");
                // Allows two retries. The first timeout moves the count from 0 to 1 and retries,
                // the second moves it from 1 to 2 and retries, and the third sees 2 and fails the
                // import.
                if (this.fragment.wifiRetryCount < 2) {
                    this.fragment.wifiRetryCount++;
                    final FileFragment fragment2 = this.fragment;
                    final StringBuilder sb = new StringBuilder("session_ap_wifi_connect_retry count=");
                    fragment2.logSessionEvent(sb.append(this.fragment.wifiRetryCount).toString());
                    Log.w("FileFragment", "WiFi\u8fde\u63a5\u8d85\u65f6\uff0c\u81ea\u52a8\u91cd\u8bd5\u7b2c" + this.fragment.wifiRetryCount + "\u6b21");
                    // The activity's connection flags and delivery key, and the fragment's own
                    // Wi-Fi state, are all reset so the retry starts from nothing.
                    this.activity.resetWifiConnectionStateFlags();
                    this.activity.resetWifiApInfoDeliveryKey();
                    this.fragment.wifiConnected = false;
                    this.fragment.deviceWifiInfo = null;
                    if (this.fragment.retryHandler == null) {
                        this.fragment.retryHandler = new Handler(Looper.getMainLooper());
                    }
                    // Pending callbacks on the shared handler are dropped first, so only this
                    // retry task is queued, and it runs 3000 ms later.
                    this.fragment.retryHandler.removeCallbacksAndMessages(null);
                    this.fragment.retryHandler.postDelayed(new TaskRunnable(this.fragment, 13), 3000L);
                }
                else {
                    Log.e("FileFragment", "\u773c\u955cWiFi\u8fde\u63a5\u8d85\u65f6\uff0c\u5bfc\u5165\u5931\u8d25");
                    // On failure the session is stopped and the import state reset before the
                    // failure is reported.
                    this.fragment.stopImportSession();
                    this.fragment.resetImportState();
                    this.fragment.onImportFailed("\u8fde\u63a5\u773c\u955c\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5");
                }
                return;
            }
            default: {
                if (this.fragment.importSessionActive) {
                    this.fragment.logSessionEvent("session_ap_auto_connect_start");
                    // The flag is set before the connect call, and the delivery key is reset
                    // first, the same step the retry path takes.
                    this.fragment.autoConnectStarted = true;
                    this.activity.resetWifiApInfoDeliveryKey();
                    this.activity.autoConnectToDeviceWifi();
                }
                return;
            }
        }
    }
}
