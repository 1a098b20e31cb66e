/*
 * Foreground service that keeps a persistent low-priority notification shown and makes sure the
 * app-wide EnhancedWebSocketManager is connected with the current device token. onCreate creates
 * the notification channel and enters the foreground; each onStartCommand either handles the
 * notification's stop action or checks the socket state. The socket belongs to App: this service
 * connects or reconnects it but never disconnects it, and onBind hands out a ServiceBinder.
 */
package com.pelverex.ai.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelverex.ai.ApiCompat;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;

import notification.NotificationActionCompat;
import notification.NotificationBuilderCompat;

public class UserOnlineForegroundService extends Service {
    private static final String TAG = "UserOnlineForegroundService";
    static final String ACTION_STOP_SERVICE = "com.pelverex.ai.action.STOP_USER_ONLINE_SERVICE";
    private static final String CHANNEL_ID = "user_online_channel";
    private static final int NOTIFICATION_ID = 1001;

    public final ServiceBinder binder =
            new ServiceBinder();

    public EnhancedWebSocketManager webSocketManager;

    /**
     * The two PendingIntents have different targets and request codes 0 and 1, so they stay
     * distinct; FLAG_IMMUTABLE keeps their intents fixed, and FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing match.
     */
    public Notification buildNotification() {
        Intent activityIntent = new Intent(this, DeviceSelectActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, UserOnlineForegroundService.class);
        stopIntent.setAction(ACTION_STOP_SERVICE);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilderCompat builder =
                new NotificationBuilderCompat(this, CHANNEL_ID);

        builder.contentTitle = NotificationBuilderCompat.limitCharSequenceLength("星河助手 消息服务");

        builder.contentText = NotificationBuilderCompat.limitCharSequenceLength("正在后台接收好友通话邀请");

        builder.notification.icon = R.drawable.ic_stat_notification;
        // -1 is Notification.PRIORITY_LOW, which matches the channel's IMPORTANCE_LOW on older
        // platforms.
        builder.priority = -1;
        builder.setOngoing();

        builder.contentIntent = activityPendingIntent;

        // The stop action sends ACTION_STOP_SERVICE back to this service's onStartCommand.
        builder.actions.add(new NotificationActionCompat(stopPendingIntent));

        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "用户在线前台服务创建");


        LayoutSolver.getInstance();
        // The channel must exist before startForeground, because the notification is built against
        // CHANNEL_ID.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "用户在线状态", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("监控用户在线状态和消息通信");
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        // From API 34 a foreground service type must be given; data sync is passed here through
        // ApiCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ApiCompat.startUserOnlineForeground(this, buildNotification(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop path: turns off the foreground_service_authorized preference, removes the
        // notification and returns START_NOT_STICKY so the system does not restart the service.
        if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            Log.d(TAG, "用户通过通知栏停止前台服务");

            getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("foreground_service_authorized", false)
                    .apply();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        Log.d(TAG, "用户在线前台服务启动");

        webSocketManager = App.getInstance().getEnhancedWebSocketManager();
        // Decision order: a missing manager only logs an error; connected with a different token
        // reconnects with the current token; connected with a matching or null token, or still
        // connecting, does nothing; otherwise it connects for the first time.
        if (webSocketManager == null) {
            Log.e(TAG, "EnhancedWebSocketManager未初始化");
        } else if (webSocketManager.connected.get()) {
            String wsDeviceToken = webSocketManager.deviceToken;
            String currentDeviceToken = App.getInstance().getDeviceToken();

            if (wsDeviceToken != null && !wsDeviceToken.equals(currentDeviceToken)) {
                Log.d(TAG, "检测到 deviceToken 不匹配 (WS=" + wsDeviceToken
                        + ", 当前=" + currentDeviceToken + ")，重新连接");
                webSocketManager.reconnectWithToken(currentDeviceToken);
            } else {
                Log.d(TAG, "WebSocket已连接且 token 匹配，跳过重复连接");
            }
        } else if (webSocketManager.connecting.get()) {
            Log.d(TAG, "WebSocket正在连接中，跳过重复连接");
        } else {
            Log.d(TAG, "首次连接 WebSocket，deviceToken=" + App.getInstance().getDeviceToken());
            webSocketManager.connect();
        }

        // START_STICKY lets the system recreate the service, possibly with a null intent, which
        // the check at the top of this method accepts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "用户在线前台服务销毁");

        Log.d(TAG, "WebSocket连接管理由App统一管理，Service不主动断开");
        // Only the notification is removed here; the socket stays as it is.
        stopForeground(STOP_FOREGROUND_REMOVE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
