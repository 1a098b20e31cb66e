/*
 * Starts the JPush SDK once the user has agreed to the privacy policy, creates the app's two
 * notification channels, and asks once for the notification permission on newer Android.
 * ensureInit gates everything else: it sets the shared sInitialized flag that PushAliasManager
 * checks, then immediately resends any pending alias delete and syncs the alias. Calls made before
 * the privacy agreement simply return, so they can be repeated later.
 */
package com.pelverex.ai.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.TextHelpers;

import cn.jpush.android.api.JPushInterface;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppUtils;

/**
 * 极光推送（JPush）：SDK 初始化、通知渠道、权限请求。
 */
public final class PushManager {

    private static final String TAG = "PushManager";
    private static final String PREFS = "MyPrefs";
    private static final String KEY_NOTIFICATION_ASKED = "push_notification_asked";

    /** 系统消息通知渠道 */
    public static final String CHANNEL_SYSTEM = "yueyue_system_channel";
    /** 活动与推荐通知渠道 */
    public static final String CHANNEL_CUSTOM = "yueyue_custom_channel";

    /**
     * Request code sent with the notification permission request, so the activity can match the
     * result.
     */
    public static final int REQ_NOTIFICATION = 9001;

    /**
     * Volatile so the unlocked reads in ensureInit and isInitialized see the write made inside the
     * synchronized block.
     */
    private static volatile boolean sInitialized;

    private PushManager() {
    }

    /**
     * 隐私政策已同意时初始化极光 SDK，仅执行一次。
     */
    public static void ensureInit(Context context) {
        if (context == null) {
            return;
        }
        // The unlocked check skips the lock on the common already-initialized path. It is repeated
        // inside the lock so that two racing callers initialize only once.
        if (sInitialized) {
            return;
        }
        App app = App.getInstance();
        if (app == null || !app.isPrivacyPolicyAgreed()) {
            Log.d(TAG, "隐私政策未同意，跳过极光初始化");
            return;
        }
        if (TextUtils.isEmpty("YOUR_JPUSH_APPKEY")) {
            Log.w(TAG, "JPUSH_APPKEY 为空，跳过极光初始化");
            return;
        }
        synchronized (PushManager.class) {
            if (sInitialized) {
                return;
            }
            try {
                Context appCtx = context.getApplicationContext();
                JPushInterface.setDebugMode(false);
                JPushInterface.init(appCtx);
                createNotificationChannels(appCtx);
                // Set before the alias calls below, because retryPendingDelete and sync return
                // early while it is false. If anything above throws, the flag stays false and a
                // later call tries again.
                sInitialized = true;
                String regId = JPushInterface.getRegistrationID(appCtx);
                Log.i(TAG, "极光初始化完成, registration_id=" + regId);
                // The delete is resent first, then sync runs; sync drops the pending delete when
                // it sets a new alias.
                PushAliasManager.retryPendingDelete(appCtx);
                PushAliasManager.sync(appCtx);
            } catch (Throwable t) {
                Log.e(TAG, "极光初始化失败: " + t.getMessage(), t);
            }
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void createNotificationChannels(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // IMPORTANCE_HIGH lets system messages show as heads-up notifications, while the custom
        // channel uses default importance.
        NotificationChannel system = new NotificationChannel(
                CHANNEL_SYSTEM, "系统消息", NotificationManager.IMPORTANCE_HIGH);
        system.setDescription("账号、订单、服务等系统通知");
        system.enableVibration(true);
        nm.createNotificationChannel(system);

        NotificationChannel custom = new NotificationChannel(
                CHANNEL_CUSTOM, "活动与推荐", NotificationManager.IMPORTANCE_DEFAULT);
        custom.setDescription("活动、推荐和运营消息");
        nm.createNotificationChannel(custom);
    }

    /**
     * Android 13 及以上请求通知权限，仅询问一次。
     */
    public static void maybeRequestNotificationPermission(Activity activity) {
        if (activity == null) {
            return;
        }
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once the asked flag is set, no prompt is shown from here again, even after a denial.
        if (sp.getBoolean(KEY_NOTIFICATION_ASKED, false)) {
            return;
        }
        TextHelpers.l(sp, KEY_NOTIFICATION_ASKED, true);
        AppUtils.showPermissionRationale(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQ_NOTIFICATION, null);
    }
}
