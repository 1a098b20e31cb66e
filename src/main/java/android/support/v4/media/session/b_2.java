/*
 * Project helper (not part of the support library): BLE log lines, the access token, the screen
 * height, and the wake-word timestamps the voice code shares.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class b_2 {

    private static final String TAG = "BleLog";

    /** 高灵敏度窗口开始时间（连续近似拒绝后设置，30 秒内有效），0 表示未开启。 */
    public static long highSensitivitySince;
    /** 最近一次唤醒命中的时间，3 秒内放宽阈值，0 表示无。 */
    public static long lastWakeHitAt;
    /** 接口访问令牌，登录完成前为 null。 */
    public static volatile String token;

    /** The access token, or null while there is none yet. */
    public static String getToken() {
        return token;
    }

    /** The real screen height in pixels. */
    public static int screenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }
}
