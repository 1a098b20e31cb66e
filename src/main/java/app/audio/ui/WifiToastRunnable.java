/*
 * Shows one of the WiFi flow toasts on fragment.activity, chosen by type. Cases 0 to 5 are fixed
 * messages, and any value above 7 reports incomplete WiFi info. Type 6 asks the device for its AP
 * SSID and password and schedules type 7 five seconds later. Type 7 warns only if the activity
 * still has no last AP SSID.
 */
package app.audio.ui;

import android.os.Handler;
import android.widget.Toast;

import com.pelverex.ai.MainActivity;

/**
 * WiFi连接相关的Toast提示任务
 */
public final class WifiToastRunnable implements Runnable {
    public final WifiConnectFragment fragment;
    public final int type;
    public WifiToastRunnable(WifiConnectFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override

    public final void run() {
        switch (type) {
            case 0:
                // Cases 0 and 2 use the short toast length. The permission, success and
                // password-failure messages use the long length.
                Toast.makeText(fragment.activity, "无法获取WiFi服务", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(fragment.activity, "需要位置权限来连接WiFi，请前往设置中授予权限", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this.fragment.activity, "正在开启WiFi...", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this.fragment.activity, "连接WiFi失败，请手动连接", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this.fragment.activity, "已成功连接到设备WiFi", Toast.LENGTH_LONG).show();
                break;
            case 5:
                Toast.makeText(this.fragment.activity, "连接设备WiFi失败，请检查密码或手动连接", Toast.LENGTH_LONG).show();
                break;
            case 6:
                WifiConnectFragment fragmentInstance = this.fragment;
                // Both requests go out before the toast. Their replies are not awaited here, and
                // type 7 checks the outcome later.
                fragmentInstance.activity.sendGetWifiApSsid();
                fragmentInstance.activity.sendGetWifiApPassword();
                // The delayed check uses a Handler built on the calling thread's looper, so this
                // case must run on a thread that has one, such as the main thread.
                Toast.makeText(fragmentInstance.activity, "正在获取设备WiFi信息...", Toast.LENGTH_SHORT).show();
                // 5秒后检查是否已收到AP信息
                new Handler().postDelayed(new WifiToastRunnable(fragmentInstance, 7), 5000L);
                break;
            case 7:
                MainActivity activity2 = this.fragment.activity;
                // A null activity skips the toast. A non-null last SSID means a reply arrived, and
                // nothing is shown.
                if (activity2 != null && activity2.getLastApSsid() == null) {
                    Toast.makeText(this.fragment.activity, "获取设备WiFi信息超时，请检查设备AP是否已启动", Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            default:
                Toast.makeText(this.fragment.activity, "WiFi信息不完整，无法连接", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
