/*
 * Runs dialogue speech translation as a foreground service. onCreate posts the ongoing
 * notification and schedules a health check, and onStartCommand dispatches start, stop,
 * restart-for-next, language-update and mute actions. A start builds a fresh AzureSpeechController
 * from the current languages. requestStart then enforces a 1.2 s gap between starts, optionally
 * requests Bluetooth SCO, and onScoReady marks the session translating once warmUpConnection
 * succeeds. Start failures grow a restart delay and schedule at most one pending restart on the
 * main-thread handler, whose tasks are cleared by stop and destroy. Restart-for-next and
 * language-change tasks go to a single-thread executor, so they run one at a time in submission
 * order.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelverex.ai.ApiCompat;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.R;

import app.speech.AzureSpeechController;
import androidx.core.app.NotificationCompat;
import speech.locale.VoiceLocaleTable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 对话翻译前台服务
 * - 使用Azure语音翻译适配器进行识别和翻译
 * - 创建前台通知，用于息屏状态保持服务运行
 * - 停止/重启等任务提交到单线程后台执行
 */
public class DialogueTranslationForegroundService extends Service {
    private static final String TAG = "DialogueTranslationFGS";
    private static final String CHANNEL_ID = "dialogue_translation_channel";
    private static final int NOTIFICATION_ID = 1003;

    public static final String ACTION_START = "com.pelverex.ai.action.dt.START";
    public static final String ACTION_STOP = "com.pelverex.ai.action.dt.STOP";
    public static final String ACTION_RESTART_FOR_NEXT = "com.pelverex.ai.action.dt.RESTART_FOR_NEXT_UTTERANCE";
    public static final String ACTION_UPDATE_LANGUAGE = "com.pelverex.ai.action.dt.UPDATE_LANGUAGE";
    public static final String ACTION_SET_INPUT_MUTED = "com.pelverex.ai.action.dt.SET_INPUT_MUTED";
    public static final String EXTRA_INPUT_MUTED = "input_muted";
    public static final String EXTRA_SOURCE_LANGUAGE = "source_language";
    public static final String EXTRA_TARGET_LANGUAGE = "target_language";

    // 事件广播给UI
    public static final String ACTION_TRANSLATION_EVENT = "com.pelverex.ai.action.dt.TRANSLATION_EVENT";
    public static final String EVENT_TYPE_KEY = "event_type";
    public static final String EVENT_TEXT_KEY = "text";
    public static final String EVENT_TRANSLATION_KEY = "translation";
    public static final String EVENT_STATUS_KEY = "status";

    /**
     * Static flag set true in onCreate and false in onDestroy, so other classes can check it
     * without binding; volatile so other threads see the latest value.
     */
    public static volatile boolean running;

    /**
     * 门控模式判定：仅当设备类型为 9 时启用
     */
    public static boolean isGateEnabled() {
        App app = App.getInstance();

        int currentType = app.getEquipmentKind();
        boolean isCompliant = (currentType == 9);

        boolean enabled = isCompliant;
        // The logged switch value is a fixed literal; only the equipment kind decides the result.
        Log.i(TAG, "门控判定: 开关=true, 设备类型=" + currentType + ", 启用=" + enabled);
        return enabled;
    }

    /**
     * Sends ACTION_START with both languages; a service started this way must enter the foreground
     * quickly, which onCreate does through showForegroundNotification.
     */
    public static void start(Context context, String sourceLanguage, String targetLanguage) {
        Intent intent = new Intent(context, DialogueTranslationForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SOURCE_LANGUAGE, sourceLanguage);
        intent.putExtra(EXTRA_TARGET_LANGUAGE, targetLanguage);
        startForegroundCompat(context, intent);
    }
    public static void startForegroundCompat(Context context, Intent intent) {
        // Failures, such as the system refusing a foreground-service start from the background,
        // are only logged, so callers get no signal that the service did not start.
        try { context.startForegroundService(intent); } catch (Exception e) { Log.w(TAG, "启动对话翻译前台服务失败: " + e.getMessage()); }
    }

    public PowerManager.WakeLock wakeLock;           // PARTIAL_WAKE_LOCK
    public AzureSpeechController translationSession; // Azure语音翻译适配器
    /**
     * True only after warmUpConnection reports success, and cleared only when stopRecognition
     * returns normally; gates duplicate starts and the restart-for-next action.
     */
    public boolean translating = false;
    /**
     * Kept on the service, not the controller, so a session rebuilt by startTranslation gets the
     * same mute state.
     */
    public boolean inputMuted = false;
    /**
     * Set when a start is accepted and cleared by cancelStartTimeout; together with translating it
     * rejects a second ACTION_START while one is in flight.
     */
    public boolean startScheduled = false;
    /**
     * Posted 6 s after an accepted start and removed by cancelStartTimeout.
     */
    public final DismissClickListener startTimeoutTask = new DismissClickListener(this, 0);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Both languages default to "cn" until an intent supplies values.
     */
    public String targetLanguage = "cn";
    public String sourceLanguage = "cn"; // 源语言，默认为中文

    /**
     * Every delayed task of the service is posted here and runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile long lastActivityTime = 0L;
    /**
     * elapsedRealtime of the last start that passed the cooldown in requestStart; starts at 0.
     */
    public long lastStartTime = 0L;
    /**
     * Backoff state maintained by updateErrorBackoff; restartDelay is the delay that
     * scheduleRestart posts with.
     */
    public int consecutiveErrors = 0;
    public long lastErrorTime = 0L;
    public long restartDelay = 1500L;
    /**
     * These flags keep at most one restartTask and one cooldownTask pending, and are reset
     * wherever those callbacks are removed.
     */
    public volatile boolean restartScheduled = false;
    public volatile boolean cooldownScheduled = false;
    /**
     * The tasks are reused instances so removeCallbacks can cancel them by identity.
     */
    public final DialogueHealthCheckTask restartTask = new DialogueHealthCheckTask(this,0);
    public final DialogueHealthCheckTask cooldownTask = new DialogueHealthCheckTask(this,1);
    public final DialogueHealthCheckTask healthCheckTask = new DialogueHealthCheckTask(this,2);

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
        createNotificationChannel();
        // Must run early, because a service started with startForegroundService has to call
        // startForeground within a short system deadline.
        showForegroundNotification("对话翻译后台运行中");
        handler.postDelayed(healthCheckTask, 30 * 1000L);
        Log.d(TAG, "对话翻译前台服务已创建，健康检查已启动");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // After killing a sticky service, the system may restart it with a null intent; in that
        // case nothing is started here.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        // A missing action is treated as a start request.
        if (action == null) action = ACTION_START;
        switch (action) {
            case ACTION_START:
                // Languages are stored even if a start is already in progress, so they reach the
                // next controller built by startTranslation but not a running one.
                String sourceLanguage = intent.getStringExtra(EXTRA_SOURCE_LANGUAGE);
                if (sourceLanguage != null) this.sourceLanguage = sourceLanguage;
                String targetLanguage = intent.getStringExtra(EXTRA_TARGET_LANGUAGE);
                if (targetLanguage != null) this.targetLanguage = targetLanguage;
                if (translating || startScheduled) {
                    break;
                }
                // Marks the start as scheduled and arms the 6 s timeout before building the
                // controller; requestStart may then defer the real start through the cooldown.
                startScheduled = true;
                handler.postDelayed(startTimeoutTask,6000L);
                startTranslation();
                requestStart();
                break;
            case ACTION_STOP:
                // onDestroy calls stopTranslation again; that second call skips stopRecognition if
                // the first one cleared translating.
                stopTranslation();
                stopSelf();
                break;
            case ACTION_RESTART_FOR_NEXT:
                // Only acts on a live, translating session; in gate mode the session is left
                // running.
                if (translationSession != null && translating) {
                    // 门控模式下不按播报重启会话
                    if (isGateEnabled()) {
                        Log.d(TAG, "门控模式：跳过按播报重启会话");
                    } else {
                        Log.d(TAG, "为下一句重启识别会话（重新自动检测语言）");
                        executeInBackground(new DismissClickListener(this,3));
                    }
                }
                break;
            case ACTION_SET_INPUT_MUTED:
                // Defaults to false when the extra is missing, so an intent without it unmutes the
                // input.
                inputMuted = intent.getBooleanExtra(EXTRA_INPUT_MUTED, false);
                AzureSpeechController controller = translationSession;
                if (controller != null) {
                    // azureRecognizer must be an AzureSpeechTranslator or null here, since the
                    // cast is unchecked.
                    AzureSpeechTranslator engine = (AzureSpeechTranslator) controller.azureRecognizer;
                    if (engine != null) {
                        engine.released = inputMuted;
                        Log.d("AzureSpeechTranslation", "上行音频静音: " + inputMuted);
                    }
                }
                break;
            case ACTION_UPDATE_LANGUAGE:
                // 更新源语言和目标语言
                String newSourceLanguage = intent.getStringExtra(EXTRA_SOURCE_LANGUAGE);
                String newTargetLanguage = intent.getStringExtra(EXTRA_TARGET_LANGUAGE);
                // A null extra keeps the current language, and the task is queued only if a value
                // differs; for example, source "cn"→"cn" with target "cn"→"en" queues it, but the
                // same values on both do not.
                boolean sourceLanguageChanged = newSourceLanguage != null && !newSourceLanguage.equals(this.sourceLanguage);
                boolean targetLanguageChanged = newTargetLanguage != null && !newTargetLanguage.equals(this.targetLanguage);
                if (sourceLanguageChanged || targetLanguageChanged) {
                    if (newSourceLanguage != null) this.sourceLanguage = newSourceLanguage;
                    if (newTargetLanguage != null) this.targetLanguage = newTargetLanguage;
                    executeInBackground(new DismissClickListener(this,1));
                }
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onDestroy() {
        // The named tasks are removed and their flags reset first;
        // removeCallbacksAndMessages(null) then drops everything else still posted on this
        // handler, including the start timeout.
        handler.removeCallbacks(restartTask); 
        restartScheduled = false; 
        handler.removeCallbacks(cooldownTask); 
        cooldownScheduled = false; 
        handler.removeCallbacks(healthCheckTask);
        handler.removeCallbacksAndMessages(null);
        
        // stopTranslation must come before releaseTranslation, because it reads translationSession
        // and release sets that field to null.
        stopTranslation(); 
        releaseTranslation(); 
        releaseWakeLock();
        
        // 停止前台服务和清除通知
        // 使用 STOP_FOREGROUND_REMOVE，明确移除通知栏通知
        // 确保从通知栏移除"对话翻译后台运行中"的常驻通知
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        
        running = false; 
        // shutdownNow drops queued background tasks and interrupts a running one; any later
        // executeInBackground call is rejected and only logged.
        executor.shutdownNow(); 
        Log.d(TAG, "对话翻译前台服务已销毁"); 
        super.onDestroy();
    }
    private void createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound, and re-creating an existing channel
        // id keeps the user's settings for it.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "对话翻译后台运行", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("用于息屏状态保持对话翻译服务运行");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }
    public final void showForegroundNotification(String text) {
        Intent intent = new Intent(this, DialogueTranslationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; CLEAR_TOP with SINGLE_TOP
        // brings back an existing activity instance instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setContentTitle("晨星助手 对话翻译");
        builder.setContentText(text);
        builder.setPriority(Notification.PRIORITY_LOW);
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);
        Notification n = builder.build();
        // From API 34 the foreground start goes through ApiCompat; earlier versions use
        // NOTIFICATION_ID directly, so repeated calls replace the shown notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { ApiCompat.startDialogueTranslationForeground(this,n); } else { startForeground(NOTIFICATION_ID, n); }
    }

    public final void executeInBackground(Runnable task) {
        // Catches the rejection thrown after onDestroy has shut the executor down.
        try { executor.execute(task); } catch (Exception e) { Log.w(TAG, "后台停止任务提交失败: " + e.getMessage()); }
    }
    
    public final void scheduleRestart() {
        // Calls made while a restart is pending are ignored, so a burst of errors yields one
        // restart, using the delay in effect at the first call.
        if (restartScheduled) return;
        restartScheduled = true;
        handler.postDelayed(restartTask, restartDelay);
        Log.d(TAG, "已调度识别重启，延迟: " + restartDelay + "ms");
    }
    
    public final void broadcastEvent(String type, String text, String translation, String status) {
        Intent intent = new Intent(ACTION_TRANSLATION_EVENT);
        // Limiting the broadcast to this package keeps it within the app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(EVENT_TYPE_KEY, type);
        intent.putExtra(EVENT_TEXT_KEY, text);
        intent.putExtra(EVENT_TRANSLATION_KEY, translation);
        intent.putExtra(EVENT_STATUS_KEY, status);
        sendBroadcast(intent);
    }
    
    public final void startTranslation() {
        // Releases any previous controller first, so the service holds at most one session.
        releaseTranslation();
        AzureSpeechController controller = new AzureSpeechController();
        controller.started = false;
        controller.primaryTargetLanguage = "cn";
        controller.primarySourceLanguage = "zh-CN";
        controller.context = getApplicationContext();
        // Dual-language mode: languageA is the source and the target doubles as the second source;
        // the primary source is the locale VoiceLocaleTable maps sourceLanguage to.
        controller.dualLanguageMode = true;
        controller.languageA = sourceLanguage;
        controller.secondarySourceLanguage = targetLanguage;
        controller.primarySourceLanguage = VoiceLocaleTable.localeFor(sourceLanguage);
        controller.primaryTargetLanguage = targetLanguage;
        // initRecognizer runs before the mute and gate settings below, because those read the
        // recognizer it creates.
        controller.initRecognizer();
        translationSession = controller;
        
        // 应用上行静音状态
        boolean muted = inputMuted;
        AzureSpeechTranslator engine = (AzureSpeechTranslator) controller.azureRecognizer;
        if (engine != null) {
            engine.released = muted;
            Log.d("AzureSpeechTranslation", "上行音频静音: " + muted);
        }
        
        // 设置门控模式
        boolean gateEnabled = isGateEnabled();
        AzureSpeechTranslator gateEngine = (AzureSpeechTranslator) controller.azureRecognizer;
        if (gateEngine != null) {
            gateEngine.energyVadMode = gateEnabled;
        }
        
        controller.lock = new PayloadHolder(this, 28);
    }
    public final void requestStart() {
        // Builds a session if none exists, since stop or release may have cleared it.
        if (translationSession == null) startTranslation();
        if (translationSession == null) return;
        long now = SystemClock.elapsedRealtime();
        long sinceLast = now - lastStartTime;
        // Example: a request 500 ms after the last start gets delay 700 and posts cooldownTask
        // after 700 ms; at 1150 ms the delay is 50 but is raised to 100 ms. Further requests
        // inside the window post nothing more.
        if (sinceLast < 1200) {
            long delay = 1200 - sinceLast;
            if (!cooldownScheduled) {
                cooldownScheduled = true;
                handler.postDelayed(cooldownTask, Math.max(100, delay));
            }
            Log.d(TAG, "启动请求处于冷却窗口，延迟" + delay + "ms后启动");
            return;
        }
        // Only starts that pass the cooldown update lastStartTime.
        lastStartTime = now;
        startWithSco();
    }
    private void startWithSco() {
        // With a Bluetooth manager, SCO is requested and a RecordingRouteWaiter is posted with a
        // deadline 2 s from now and a listener for when the route is ready; without one, the
        // session starts at once.
        final BluetoothScoManager btScoManager = App.getInstance().getSystemBluetoothManager();
        if (btScoManager != null) {
            DismissClickListener onRouteReady = new DismissClickListener(this, 2);
            btScoManager.requestSco("dialogue_translation");
            Handler routeHandler = new Handler(Looper.getMainLooper());
            long deadline = SystemClock.elapsedRealtime() + 2000L;
            routeHandler.post(new RecordingRouteWaiter(btScoManager, onRouteReady, deadline, routeHandler));
        } else {
            onScoReady();
        }
    }

    public final void onScoReady() {
        // The session may have been released while the audio route was being set up.
        AzureSpeechController controller = translationSession;
        if (controller == null) {
            Log.w(TAG, "SCO就绪时 Azure 适配器已释放，跳过本次启动");
            return;
        }
        try {
            boolean started = controller.warmUpConnection();
            if (started) {
                translating = true;
                Log.d(TAG, "对话翻译已启动");
            } else {
                // On a false result the start timeout and startScheduled are cleared while
                // translating stays false, so a new ACTION_START is accepted.
                cancelStartTimeout();
            }
        } catch (Exception e) {
            Log.e(TAG, "启动对话翻译失败", e);
            broadcastEvent("error", "", "", "启动失败: " + e.getMessage());
            // The backoff is updated before scheduling, so the restart uses the delay that
            // includes this error.
            updateErrorBackoff();
            scheduleRestart();
        }
    }
    public final void cancelStartTimeout() {
        startScheduled = false;
        handler.removeCallbacks(startTimeoutTask);
    }
    public final void stopTranslation() {
        // Clears the pending start, restart and cooldown tasks with their flags, so later calls
        // can post them again.
        cancelStartTimeout();
        handler.removeCallbacks(restartTask); 
        restartScheduled = false;
        handler.removeCallbacks(cooldownTask); 
        cooldownScheduled = false;
        
        // 停止识别控制器
        AzureSpeechController controller = translationSession;
        // stopRecognition is only called for a session that reached translating; if it throws,
        // translating stays true.
        if (controller != null && translating) {
            try {
                controller.stopRecognition();
                translating = false;
                Log.d(TAG, "对话翻译已停止");
            } catch (Exception e) {
                Log.e(TAG, "停止对话翻译失败", e);
            }
        }
        
        // 停止SCO连接
        BluetoothScoManager btScoManager = App.getInstance().getSystemBluetoothManager(); 
        // SCO is stopped even when no session was running.
        if (btScoManager != null) btScoManager.stopSco();
    }
    
    public final void updateErrorBackoff() {
        long now = SystemClock.elapsedRealtime();
        // The error count restarts after 20 s without errors. The delay is 1500 ms for the 1st
        // error, 3000 for the 2nd and 7500 for the 5th; from the 6th it stays capped at 8000.
        if (now - lastErrorTime > 20000L) consecutiveErrors = 0;
        consecutiveErrors++;
        lastErrorTime = now;
        restartDelay = Math.min(8000L, 1500L + Math.max(0, consecutiveErrors - 1) * 1500L);
        Log.d(TAG, "错误恢复状态更新: 连续错误=" + consecutiveErrors + ", 重启延迟=" + restartDelay + "ms"); 
    }
    public final void releaseTranslation() {
        // The reference is cleared even when release throws.
        if (translationSession != null) {
            try {
                translationSession.release();
            } catch (Exception e) {
                Log.w(TAG, "释放Azure适配器失败: " + e.getMessage());
            }
            translationSession = null;
        }
    }
    public final void releaseWakeLock() {
        try {
            // Releasing a wake lock that is not held throws, hence the isHeld check.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "PARTIAL_WAKE_LOCK 已释放");
            }
        } catch (Exception e) {
            Log.w(TAG, "释放WakeLock失败: " + e.getMessage());
        }
    }
}
