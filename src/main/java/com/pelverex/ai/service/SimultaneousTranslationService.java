/*
 * Keeps simultaneous interpretation running with the screen off by holding a foreground service
 * with a low-importance ongoing notification and a partial wake lock. start() sends an
 * ACTION_START intent. onCreate creates the channel and enters the foreground before any command
 * arrives. onStartCommand then acquires the wake lock and replaces the notification text. Both the
 * STOP actions and onDestroy release the lock and remove the notification, so the shared wakeLock
 * field must tolerate being released more than once. The lock itself is created lazily and only
 * once.
 */
package com.pelverex.ai.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.ApiCompat;
import com.pelverex.ai.R;
import com.pelverex.ai.SimultaneousInterpretationActivity;

import notification.NotificationBuilderCompat;

public class SimultaneousTranslationService extends Service {
    private static final String TAG = "SimultaneousTransSvc";
    public static final String ACTION_START = "com.pelverex.ai.action.si.START";
    public static final int NOTIFICATION_ID = 2001;
    private static final String CHANNEL_ID = "simultaneous_translation_channel";
    public PowerManager.WakeLock wakeLock;

    /**
     * If startForegroundService throws, the exception is passed to f_2.t and not rethrown, so the
     * caller gets no sign that the service did not start.
     */
    public static void start(SimultaneousInterpretationActivity ctx, String sourceLanguage, String targetLanguage, String roomId, String userId) {
        Intent intent = new Intent(ctx, SimultaneousTranslationService.class);
        intent.setAction(ACTION_START);
        intent.putExtra("source_language", sourceLanguage);
        intent.putExtra("target_language", targetLanguage);
        intent.putExtra("room_id", roomId);
        intent.putExtra("user_id", userId);
        try {
            ctx.startForegroundService(intent);
        } catch (Exception e) {
            f_2.t(e, new StringBuilder("启动同声传译前台服务失败: "), TAG);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before a notification is posted on CHANNEL_ID, so it is created
        // ahead of the first startForeground call.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "同声传译后台运行", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("用于息屏状态保持同声传译服务运行");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
        // A service launched with startForegroundService must enter the foreground promptly, so
        // this happens in onCreate rather than waiting for onStartCommand.
        startForeground("同声传译后台运行中");
        Log.d(TAG, "同声传译前台服务已创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a sticky service receives when the system restarts it. In that
        // case the service stays up but no wake lock is acquired.
        if (intent == null) return START_STICKY;
        // An intent without an action is treated as a start request.
        String action = intent.getAction() != null ? intent.getAction() : ACTION_START;
        switch (action) {
            default:
                return START_STICKY;
            case ACTION_START:
                try {
                    if (wakeLock == null) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "translator:SimultaneousTransWakeLock");
                            // The lock is not reference-counted, so a single release frees it
                            // however many times acquire ran. The isHeld check below also avoids
                            // acquiring it twice.
                            wakeLock.setReferenceCounted(false);
                        }
                    }
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        // acquire() has no timeout, so the lock stays held until releaseWakeLock
                        // runs.
                        wakeLock.acquire();
                        Log.d(TAG, "PARTIAL_WAKE_LOCK 已获取");
                    }
                } catch (Exception e) {
                    f_2.t(e, new StringBuilder("获取WakeLock失败: "), TAG);
                }
                // This reposts under the same NOTIFICATION_ID, which swaps the notification text
                // from the onCreate text to the in-progress text.
                startForeground("同声传译进行中");
                Log.d(TAG, "同声传译前台保活已激活");
                return START_STICKY;
            case ACTION_STOP:
            case ACTION_STOP_SERVICE:
                // The lock is released before the notification is removed and the service stops
                // itself.
                releaseWakeLock();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                Log.d(TAG, "同声传译前台服务停止");
                return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        Log.d(TAG, "同声传译前台服务已销毁");
        super.onDestroy();
    }

    /**
     * The isHeld check turns a second call into a no-op. This matters because a STOP action
     * followed by onDestroy calls this twice.
     */
    public final void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "PARTIAL_WAKE_LOCK 已释放");
            }
        } catch (Exception e) {
            f_2.t(e, new StringBuilder("释放WakeLock失败: "), TAG);
        }
    }

    public final void startForeground(String text) {
        Intent contentIntent = new Intent(this, SimultaneousInterpretationActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        // FLAG_UPDATE_CURRENT reuses request code 0 on every refresh, so only one pending intent
        // exists.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilderCompat builder = new NotificationBuilderCompat(this, CHANNEL_ID);
        builder.notification.icon = R.mipmap.ic_launcher;
        builder.contentTitle = NotificationBuilderCompat.limitCharSequenceLength("星辰助手 同声传译");
        builder.contentText = NotificationBuilderCompat.limitCharSequenceLength(text);
        // Low priority notification
        builder.priority = -1;
        builder.setOngoing();
        builder.contentIntent = contentPendingIntent;
        Notification notification = builder.build();
        // On API 34 and above the foreground start is delegated to ApiCompat. Below that, the
        // two-argument startForeground with NOTIFICATION_ID is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ApiCompat.startSimultaneousTranslationForeground(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private static final String ACTION_STOP = "com.pelverex.ai.action.si.STOP";
    private static final String ACTION_STOP_SERVICE = "com.pelverex.ai.action.si.STOP_SERVICE";
}
