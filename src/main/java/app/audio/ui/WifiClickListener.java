/*
 * Handles the WiFi buttons of WifiConnectFragment, chosen by type. Type 0 sends the SSID from
 * ssidInput, type 1 sends the password from passwordInput, type 2 asks the device for its AP SSID,
 * and any other value asks for its AP password. Each command goes through fragment.activity and is
 * silently dropped when the activity is null.
 */
package app.audio.ui;

import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.MainActivity;

public final class WifiClickListener implements View.OnClickListener {
    public final WifiConnectFragment fragment;

    public WifiClickListener(WifiConnectFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    public final int type;

    @Override

    public final void onClick(View view) {
        switch (type) {
            case 0: {
                // The value obtained from ssidInput is only checked for emptiness. An empty value
                // shows a prompt and sends nothing.
                String ssid = f_2.i(fragment.ssidInput);
                if (ssid.isEmpty()) {
                    Toast.makeText(fragment.activity, "请输入WIFI SSID", Toast.LENGTH_SHORT).show();
                } else {
                    MainActivity activity = fragment.activity;
                    if (activity != null) {
                        activity.sendSetWifiSsid(ssid);
                    }
                }
                break;
            }
            case 1: {
                // Same rule as the SSID: an empty password shows a prompt and no command is sent.
                String password = f_2.i(fragment.passwordInput);
                if (password.isEmpty()) {
                    Toast.makeText(fragment.activity, "请输入WIFI密码", Toast.LENGTH_SHORT).show();
                } else {
                    MainActivity activity = fragment.activity;
                    if (activity != null) {
                        activity.sendSetWifiPassword(password);
                    }
                }
                break;
            }
            case 2: {
                MainActivity activity = fragment.activity;
                if (activity != null) {
                    activity.sendGetWifiApSsid();
                }
                break;
            }
            default: {
                MainActivity activity3 = fragment.activity;
                if (activity3 != null) {
                    activity3.sendGetWifiApPassword();
                }
                break;
            }
        }
    }

}
