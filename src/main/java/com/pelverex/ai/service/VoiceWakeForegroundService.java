/*
 * Keeps speech recognition running in a foreground service: it posts the ongoing notification,
 * owns one HybridSpeechRecognitionManager, and turns intent actions from onStartCommand into
 * start, stop and engine-switch calls on it. An AudioRecordingCallback on the main-thread handler
 * watches for other apps recording and pauses recognition until they stop. The service and its
 * retry tasks share the recognitionRequested flag: it holds what callers want, while
 * startRecognition and stopRecognition do the actual work. Start requests are rate-limited by a
 * cooldown that reposts a delayed retry instead of dropping the request.
 */
package com.pelverex.ai.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelverex.ai.ApiCompat;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.ImageRecognitionActivity;
import com.pelverex.ai.R;
import notification.NotificationBuilderCompat;

import java.util.List;

/**
 * 前台语音服务(Service层)
 * 统一托管语音识别生命周期与前台通知
 * */
public class VoiceWakeForegroundService extends Service {
    private static final String TAG = "VoiceWakeForegroundService";
    private static final String NOTIFICATION_CHANNEL_ID = "voice_wake_channel";
    private static final String RESULT_NOTIFICATION_CHANNEL_ID = "voice_wake_result_channel";
    private static final int NOTIFICATION_ID = 1002;
    /**
     * Minimum gap between two real engine starts in startRecognition. A request inside this window
     * becomes one delayed retry.
     */
    private static final long START_COOLDOWN_MS = 1200L;

    /**
     * Main-looper handler. It runs the retry and startup-check tasks and delivers the recording
     * callback, so all of them run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Removed by cancelStopRetry together with clearing stopRetryPending. The int argument selects
     * which task instance this is.
     */
    public final VoiceWakeHealthCheckTask stopRetryTask = new VoiceWakeHealthCheckTask(this, 0);
    public final VoiceWakeHealthCheckTask startRetryTask = new VoiceWakeHealthCheckTask(this, 1);
    public HybridSpeechRecognitionManager recognizer;
    /**
     * The caller's intent, kept apart from whether the engine is really running. It lets
     * recognition resume after an external recording ends or after a START_SERVICE restart.
     */
    public volatile boolean recognitionRequested = false;
    public volatile boolean stopRetryPending = false;
    public volatile boolean startRetryPending = false;
    public long lastStartElapsedMs = 0L;
    public int restartCount = 0;
    public long lastErrorTime = 0L;
    public long restartDelayMs = 1500L;

    // ==================== 外部录音冲突处理 ====================
    public volatile boolean externalRecordingActive = false;
    /**
     * Label of the recording that triggered compat mode, such as a package name, "uid:N",
     * "source:X" or "mode:X". It is only replaced when externalRecordingActive flips.
     */
    public String externalHint = "";
    public AudioManager audioManager;
    public PowerManager.WakeLock wakeLock;
    /**
     * Last logged recording description, kept so identical callbacks do not flood the log.
     */
    public String lastRecordingState = "";

    public volatile long lastEventTime = 0L;
    /** Cleared to keep an engine error from scheduling the automatic restart. */
    public volatile boolean autoRestartEnabled = true;
    /** Elapsed realtime of the last engine start. */
    public long recognitionStartTime = 0L;
    public volatile boolean foregroundStarted = false;
    /**
     * Static copy of the current recognizer, set in initRecognizer so other components can check
     * recognition state without binding.
     */
    public static HybridSpeechRecognitionManager sSharedRecognizer;

    /**
     * Posted 30 seconds after onCreate and cleared with every other callback in onDestroy.
     */
    public final VoiceWakeHealthCheckTask startupCheckTask = new VoiceWakeHealthCheckTask(this, 2);

    /**
     * Registered in onCreate with the main handler and unregistered in onDestroy. It only forwards
     * to onRecordingConfigsChanged.
     */
    public final AudioManager.AudioRecordingCallback recordingCallback =
            new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    onRecordingConfigsChanged(configs);
                }
            };

    /**
     * The pending flag and the posted task must be cleared together. Otherwise startRecognition's
     * "already pending" check could block a later retry.
     */
    public final void cancelStopRetry() {
        stopRetryPending = false;
        handler.removeCallbacks(stopRetryTask);
    }

    public final void cancelStartRetry() {
        startRetryPending = false;
        handler.removeCallbacks(startRetryTask);
    }

    /**
     * Called when recognition starts: counts the start as the last event and reposts the 30-second
     * health check, so the watchdog measures idle time from now.
     */
    public final void resetRecognitionWatchdog() {
        lastEventTime = SystemClock.elapsedRealtime();
        handler.removeCallbacks(startupCheckTask);
        handler.postDelayed(startupCheckTask, 30000L);
    }

    /**
     * Decides from the active recording configurations whether another app holds the microphone.
     * It acts only on a change of that decision: on entry it stops recognition and enables
     * Bluetooth compat mode, and on exit it restores both.
     */
    public final void onRecordingConfigsChanged(List<AudioRecordingConfiguration> configs) {
        String selfPkg = getPackageName();
        int selfUid = android.os.Process.myUid();
        boolean selfRecognizing = recognizer != null && recognizer.isEngineActive();
        boolean hasActiveRecording = configs != null && !configs.isEmpty();

        StringBuilder recordingDesc = new StringBuilder();
        // The description starts with a summary, e.g. "active=0, selfRecognizing=false,
        // mode=MODE_-1" when there are no configs and audioManager is null.
        recordingDesc.append("active=").append(hasActiveRecording ? configs.size() : 0)
                .append(", selfRecognizing=").append(selfRecognizing)
                .append(", mode=").append(audioModeName(audioManager != null ? audioManager.getMode() : -1));

        boolean foundExternal = false;
        String foundHint = "";

        if (configs != null) {
            for (AudioRecordingConfiguration config : configs) {
                String pkg;
                try {
                    // Each accessor is looked up and invoked by reflection, and any exception
                    // falls back to "" or -1. Callers must treat an empty package and a uid of -1
                    // or less as unknown, not as "ours".
                    final java.lang.reflect.Method m = AudioRecordingConfiguration.class.getMethod("getClientPackageName");
                    Object obj = m.invoke(config);
                    pkg = (obj instanceof String) ? (String) obj : "";
                } catch (Exception e) { pkg = ""; }
                int uid;
                try {
                    final java.lang.reflect.Method m = AudioRecordingConfiguration.class.getMethod("getClientUid");
                    Object obj = m.invoke(config);
                    uid = (obj instanceof Integer) ? (Integer) obj : -1;
                } catch (Exception e) { uid = -1; }
                int audioSource;
                try {
                    final java.lang.reflect.Method m = AudioRecordingConfiguration.class.getMethod("getClientAudioSource");
                    final Object obj = m.invoke(config);
                    audioSource = (obj instanceof Integer) ? (Integer) obj : -1;
                } catch (Exception e) { audioSource = -1; }
                String sourceDesc;
                switch (audioSource) {
                    case MediaRecorder.AudioSource.DEFAULT: sourceDesc = "DEFAULT"; break;
                    case MediaRecorder.AudioSource.MIC: sourceDesc = "MIC"; break;
                    case MediaRecorder.AudioSource.VOICE_RECOGNITION: sourceDesc = "VOICE_RECOGNITION"; break;
                    case MediaRecorder.AudioSource.VOICE_COMMUNICATION: sourceDesc = "VOICE_COMMUNICATION"; break;
                    case MediaRecorder.AudioSource.CAMCORDER: sourceDesc = "CAMCORDER"; break;
                    default: sourceDesc = "SRC_" + audioSource; break;
                }

                // Every config is appended, up to the one that triggers the break, so the logged
                // state shows what was seen before the decision.
                recordingDesc.append(" | cfg{pkg=").append((pkg != null && !pkg.isEmpty()) ? pkg : "?")
                        .append(", uid=").append(uid)
                        .append(", src=").append(sourceDesc)
                        .append("}");

                String safePkg = (pkg != null) ? pkg : "";
                // A non-empty package other than ours, or a positive uid other than ours, counts
                // as external by itself. Example: uid 10234 while myUid is 10100 gives
                // externalUid=true even when the package is unknown.
                boolean externalPkg = !safePkg.isEmpty() && !selfPkg.equals(safePkg);
                boolean externalUid = uid > 0 && uid != selfUid;
                boolean possiblyExternalBySource = (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        || audioSource == MediaRecorder.AudioSource.CAMCORDER);

                // 仅在 VOICE_COMM/CAMCORDER 下按 source 推测外部录音，
                // VOICE_RECOGNITION 通过下方的 audioMode fallback 兜底。
                if (externalPkg || externalUid) {
                    foundExternal = true;
                    // The hint prefers the package, then "uid:N", then "unknown". For example, an
                    // empty package with uid 10234 gives "uid:10234".
                    foundHint = safePkg.isEmpty() ? (uid > 0 ? "uid:" + uid : "unknown") : safePkg;
                } else if (possiblyExternalBySource && safePkg.isEmpty() && uid <= 0 && !selfRecognizing) {
                    foundExternal = true;
                    foundHint = "source:" + sourceDesc;
                }

                // The first external match wins. Later configs are neither checked nor logged.
                if (foundExternal) break;
            }
        }

        // ★ 辅助检测：通过 AudioManager 模式判断是否正在通话（MODE_IN_COMMUNICATION / MODE_IN_CALL）
        if (!foundExternal && hasActiveRecording && !selfRecognizing && audioManager != null) {
            // Call-mode fallback. It applies only when some recording is active, nothing matched
            // above and we are not recognizing, so our own capture plus call mode is not misread.
            int mode = audioManager.getMode();
            if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
                foundExternal = true;
                foundHint = "mode:" + audioModeName(mode);
            }
        }

        // ★ 后台保护：应用在后台且处于通话模式时，标记外部录音兼容模式
        if (!foundExternal && audioManager != null && !isAppInForeground()) {
            // Unlike the check above, this one needs no active recording: in the background, call
            // or communication mode alone enables compat mode. isAppInForeground returning false
            // on failure also lands here.
            int mode = audioManager.getMode();
            if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
                foundExternal = true;
                foundHint = "bg_mode:" + audioModeName(mode);
            }
        }

        String stateDesc = recordingDesc.toString();
        // The log is written only when the text differs, so repeated callbacks with the same state
        // are silent.
        if (!stateDesc.equals(lastRecordingState)) {
            lastRecordingState = stateDesc;
            Log.i("VoiceCallDiag", "recording_config_changed -> " + stateDesc);
        }

        // Edge-triggered: the actions below run only when the decision changes. Equal results
        // leave externalHint and the recognizer untouched.
        if (foundExternal == externalRecordingActive) return;
        externalRecordingActive = foundExternal;
        externalHint = foundHint;

        // The Bluetooth manager may be null, so compat mode is skipped while the recognizer is
        // still stopped or restarted.
        BluetoothScoManager btMgr = App.getInstance().getSystemBluetoothManager();
        if (foundExternal) {
            Log.i(TAG, "检测到外部录音，切换到外部通话兼容模式: " + foundHint);
            logAudioRouteSnapshot("external_recording_started:" + foundHint);
            if (btMgr != null) btMgr.setExternalCallCompatMode("recording:" + foundHint, true);
            // stopRecognition leaves recognitionRequested as it is, so the else branch can resume
            // recognition once the recording ends.
            stopRecognition();
        } else {
            Log.i(TAG, "外部录音结束，恢复语音识别能力");
            logAudioRouteSnapshot("external_recording_stopped");
            if (btMgr != null) btMgr.setExternalCallCompatMode("recording_end", false);
            // Recognition restarts only if a caller still wants it. A STOP or STOP_SERVICE
            // received meanwhile has cleared the flag.
            if (recognitionRequested) {
                startRecognition();
            }
        }
    }

    @Override
    public void onCreate() {
        // Order matters here: the channels must exist before the notification is built, and the
        // foreground notification is shown before anything slow. The recognizer exists before the
        // callback fires, so the first state check can read isEngineActive.
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        createNotificationChannel();
        createResultNotificationChannel();
        showForegroundNotification("语音助手后台待命中");
        initRecognizer();

        if (audioManager != null) {
            try {
                // The callback is registered with the main handler, and the current configurations
                // are read right away. An external recording that started before the service would
                // otherwise go unnoticed until the next change.
                audioManager.registerAudioRecordingCallback(recordingCallback, handler);
                // 注册后立即刷新一次状态
                try {
                    onRecordingConfigsChanged(audioManager.getActiveRecordingConfigurations());
                } catch (Exception e) {
                    Log.w(TAG, "刷新音频录制状态失败: " + e.getMessage());
                }
                Log.d(TAG, "已注册音频录制状态监听");
            } catch (Exception e) {
                Log.w(TAG, "注册音频录制状态监听失败: " + e.getMessage());
            }
        }

        // 30 秒后执行启动检查
        handler.postDelayed(startupCheckTask, 30000L);

        Log.d(TAG, "语音唤醒前台服务已创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a START_STICKY restart, or a missing action is treated as
        // START_SERVICE.
        String action = intent == null ? "com.pelverex.ai.action.voice.START_SERVICE" : intent.getAction();
        if (action == null) {
            action = "com.pelverex.ai.action.voice.START_SERVICE";
        }

        switch (action) {
            case "com.pelverex.ai.action.voice.START_RECOGNITION":
                // The flag is set before the retries are cancelled and startRecognition runs, so a
                // start skipped for an external recording is still resumed later.
                recognitionRequested = true;
                cancelStopRetry();
                cancelStartRetry();
                startRecognition();
                break;

            case "com.pelverex.ai.action.voice.STOP_RECOGNITION":
                recognitionRequested = false;
                cancelStopRetry();
                cancelStartRetry();
                stopRecognition();
                break;

            case "com.pelverex.ai.action.voice.START_IMAGE_RECOGNITION": {
                // Extras are read individually and may be null. They are cached in App before the
                // activity starts, and only non-null ones are copied onto the activity intent.
                String imagePath = intent != null ? intent.getStringExtra("image_path") : null;
                String imageName = intent != null ? intent.getStringExtra("image_name") : null;
                String customPrompt = intent != null ? intent.getStringExtra("custom_prompt") : null;

                // 先将参数保存到 App 缓存，防止 Service → Activity 参数传递断链
                App.getInstance().setPendingImageRecognitionResult(imagePath, imageName, customPrompt);

                Intent imageIntent = new Intent(this, ImageRecognitionActivity.class);
                if (imagePath != null) imageIntent.putExtra("image_path", imagePath);
                if (imageName != null) imageIntent.putExtra("image_name", imageName);
                if (customPrompt != null) imageIntent.putExtra("custom_prompt", customPrompt);
                // NEW_TASK is needed because a Service has no activity task. CLEAR_TOP and
                // REORDER_TO_FRONT reuse an existing instance instead of stacking copies.
                imageIntent.putExtra("AUTO_START_RECOGNITION", true);
                imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    startActivity(imageIntent);
                    Log.d(TAG, "startActivity 已调用: imagePath=" + imagePath);
                } catch (Exception e) {
                    Log.w(TAG, "startActivity 失败: " + e.getMessage());
                }
                break;
            }

            case "com.pelverex.ai.action.voice.WAKE_UP": {
                Log.i(TAG, "收到唤醒通知，准备 Vosk → Azure 引擎切换");

                // recognizer为null时直接init，不丢弃唤醒事件
                if (recognizer == null) {
                    // A wake event arriving before the recognizer exists creates it on demand. If
                    // init fails, recognizer stays null and the event is logged and dropped below.
                    initRecognizer();
                }

                recognitionRequested = true;

                if (recognizer != null) {
                    // ★ 防重入检查
                    if (recognizer.azurePreferred) {
                        // azurePreferred doubles as the re-entry guard: a second WAKE_UP while it
                        // is true does nothing.
                        Log.d("HybridSpeechRecognition", "[引擎切换计时] 已处于唤醒激活状态，跳过重复切换");
                        break;
                    }
                    recognizer.azurePreferred = true;

                    Log.i("HybridSpeechRecognition", "[引擎切换计时] 收到唤醒通知，准备切换到Azure");

                    // azurePreferred is set even without network. A later RESET_TO_VOSK therefore
                    // still clears it, and a repeated WAKE_UP is skipped until then.
                    if (recognizer.networkAvailable) {
                        recognizer.initAzureEngine();
                        recognizer.running = true;
                        // 1 = Azure 引擎
                        if (recognizer.currentEngine == 1) {
                            // 已标记为Azure但实际未在识别时补启动
                            if (recognizer.azureEngine != null && !recognizer.azureEngine.running.get()) {
                                // Covers a recognizer that records Azure as current while its
                                // engine is not running. A plain switchEngine(1) would treat that
                                // as a no-op.
                                Log.w("HybridSpeechRecognition", "[引擎切换计时] activeEngine已标记Azure但未在识别，补启动Azure");
                                recognizer.startAzureEngine();
                            } else {
                                Log.d("HybridSpeechRecognition", "[引擎切换计时] 当前已是Azure引擎，无需切换");
                            }
                        } else {
                            recognizer.switchEngine(1);
                        }
                    } else {
                        // 网络不可用时保持 Vosk
                        Log.w("HybridSpeechRecognition", "[引擎切换计时] 网络不可用，保持Vosk引擎");
                    }
                } else {
                    Log.w(TAG, "语音识别服务初始化失败，忽略唤醒通知");
                }
                break;
            }

            case "com.pelverex.ai.action.voice.RESET_TO_VOSK": {
                Log.i(TAG, "收到重置通知，准备切回 Vosk 引擎");
                if (recognizer != null) {
                    // ★ 若在手动Azure激活窗口中，忽略此重置请求
                    if (recognizer.switchScheduled) {
                        // switchScheduled is set only by manual activation and cleared by
                        // stopRecognition, so wake timeouts cannot end a manual session early.
                        Log.d("HybridSpeechRecognition", "手动Azure激活期间，忽略resetToVosk请求（唤醒超时/指令完成等）");
                        break;
                    }
                    // 仅在唤醒激活状态下才切回
                    if (recognizer.azurePreferred) {
                        // Only a wake-triggered Azure session is reverted, and switchEngine(2)
                        // runs only if Azure is really current.
                        recognizer.azurePreferred = false;
                        Log.i("HybridSpeechRecognition", "[引擎切换计时] 重置为Vosk模式，立即切回离线引擎");
                        // 1 = Azure 引擎，2 = Vosk 引擎
                        if (recognizer.currentEngine == 1) {
                            recognizer.switchEngine(2);
                        }
                    }
                } else {
                    Log.w(TAG, "语音识别服务未初始化，忽略重置通知");
                }
                break;
            }

            case "com.pelverex.ai.action.voice.AZURE_MANUAL_ACTIVATE": {
                // ★ 麦克风租约在外时拒绝激活
                if (VoiceWakeGuard.getInstance().micLeased) {
                    // A page holding the microphone lease wins over manual activation. The refusal
                    // is reported to listeners as an error event.
                    Log.i(TAG, "麦克风租约在外，拒绝手动Azure激活");
                    broadcastEvent("error", "页面正在使用麦克风");
                    break;
                }
                Log.i(TAG, "收到手动Azure激活通知");
                if (recognizer == null) {
                    initRecognizer();
                }
                recognitionRequested = true;
                cancelStopRetry();
                cancelStartRetry();
                if (recognizer != null) {
                    boolean activated = false;

                    // ★ 检查网络：Azure需要网络，不可用时不激活
                    if (!recognizer.networkAvailable) {
                        // Without network nothing is changed, activated stays false and an error
                        // event goes out.
                        Log.w("HybridSpeechRecognition", "手动Azure激活失败：网络不可用");
                    } else {
                        // 初始化Azure引擎（如不在）
                        recognizer.initAzureEngine();
                        // initAzureEngine can leave azureEngine null, which is checked before any
                        // state is marked active.
                        if (recognizer.azureEngine == null) {
                            Log.e("HybridSpeechRecognition", "手动Azure激活失败：Azure引擎不可用");
                        } else {
                            // 激活Azure：设置5分钟定时器
                            recognizer.switchScheduled = true;
                            // The deadline is stored in elapsedRealtime terms, so wall-clock
                            // changes do not move it. Example: activating at 1,000,000 ms sets it
                            // to 1,300,000 ms.
                            recognizer.switchStartTime = SystemClock.elapsedRealtime() + 300000L;
                            recognizer.azurePreferred = true;
                            recognizer.running = true;

                            // currentEngine==Azure 但未在识别时需补启动
                            if (recognizer.currentEngine == 1) {
                                if (!recognizer.azureEngine.running.get()) {
                                    Log.w("HybridSpeechRecognition", "手动Azure：activeEngine已为Azure但未在识别，补启动Azure");
                                    recognizer.startAzureEngine();
                                }
                            } else {
                                recognizer.switchEngine(1);
                            }

                            // Removing first means a repeated activation restarts the five-minute
                            // window instead of queueing a second timeout.
                            recognizer.mainHandler.removeCallbacks(recognizer.timeoutTask);
                            recognizer.mainHandler.postDelayed(recognizer.timeoutTask, 300000L);
                            activated = true;
                            Log.i("HybridSpeechRecognition", "手动Azure激活成功，5分钟后自动恢复Vosk唤醒词模式");
                        }
                    }

                    Log.i(TAG, "手动Azure激活结果: " + (activated ? "成功" : "失败"));
                    // Only failure is broadcast. Success is reported through the log alone.
                    if (!activated) {
                        broadcastEvent("error", "手动Azure激活失败");
                    }
                } else {
                    Log.w(TAG, "语音识别服务初始化失败，忽略手动Azure激活通知");
                }
                break;
            }

            case "com.pelverex.ai.action.voice.AZURE_MANUAL_DEACTIVATE":
                // Only the pending switch and timeout are cancelled. recognitionRequested and the
                // current engine are left as they are.
                if (recognizer != null) {
                    // ★ 取消待执行的Azure切换/超时
                    recognizer.cancelPendingSwitch();
                }
                break;

            case "com.pelverex.ai.action.voice.STOP_SERVICE":
                recognitionRequested = false;
                cancelStopRetry();
                cancelStartRetry();
                // The retries are cleared before stopSelf, so nothing restarts recognition between
                // now and onDestroy.
                stopSelf();
                break;

            case "com.pelverex.ai.action.voice.START_SERVICE":
            default:
                // 服务被重建(START_STICKY)时根据状态恢复。
                if (recognitionRequested) {
                    // On a sticky restart the new instance starts with recognitionRequested false,
                    // so this only resumes when the flag was set in this instance.
                    startRecognition();
                }
                break;
        }

        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first so no late recording-config callback can call startRecognition
        // during teardown.
        recognitionRequested = false;
        cancelStopRetry();
        cancelStartRetry();
        // This drops every task still posted on the handler, including startupCheckTask, so none
        // runs against a released recognizer.
        handler.removeCallbacksAndMessages(null);
        // The engine is stopped before release. Release errors are caught so the callback is still
        // unregistered and the foreground state dropped.
        stopRecognition();
        if (recognizer != null) {
            try {
                recognizer.release();
            } catch (Exception e) {
                Log.e(TAG, "释放语音识别服务失败: " + e.getMessage(), e);
            }
            recognizer = null;
        }

        if (audioManager != null) {
            try {
                audioManager.unregisterAudioRecordingCallback(recordingCallback);
                Log.d(TAG, "已注销音频录制状态监听");
            } catch (Exception e) {
                Log.w(TAG, "注销音频录制状态监听失败: " + e.getMessage());
            }
        }
        releaseWakeLock();

        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        Log.d(TAG, "语音唤醒前台服务已销毁");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startForegroundServiceSafely(Context context, Intent intent) {
        try {
            // Any exception from startForegroundService is logged and swallowed, so callers get no
            // signal that the service failed to start.
            context.startForegroundService(intent);
        } catch (Exception e) {
            Log.e(TAG, "启动语音前台服务失败: " + e.getMessage(), e);
        }
    }

    public final void initRecognizer() {
        try {
            // Always builds a new manager on the application context and replaces both this field
            // and the shared static.
            recognizer = new HybridSpeechRecognitionManager(getApplicationContext());
            // ★ 实例共享，供其他组件检测识别状态
            sSharedRecognizer = recognizer;
            // 识别不使用蓝牙 SCO
            if (recognizer.azureEngine != null) {
                Log.i("AzureSpeechRecognition", "setAllowBluetoothScoForRecognition=false");
            }
            if (recognizer.voskEngine != null) {
                Log.i("SpeechRecognitionService", "setAllowBluetoothScoForRecognition=false");
            }
            // If the constructor throws, neither field is assigned and an error event is
            // broadcast. Callers must recheck recognizer for null.
            recognizer.callback = new CallbackDispatcher3(this, 6);
        } catch (Exception e) {
            Log.e(TAG, "初始化语音识别服务失败: " + e.getMessage(), e);
            broadcastEvent("error", "初始化失败: " + e.getMessage());
        }
    }

    public final void startRecognition() {
        try {
            // 有外部录音时不主动启动语音识别，避免冲突
            if (externalRecordingActive) {
                // Starting is skipped while another app records. Because recognitionRequested
                // stays set, the end of that recording calls this method again.
                Log.i(TAG, "检测到外部录音活动，暂停语音识别启动: " + externalHint);
                logAudioRouteSnapshot("skip_start_for_external_recording");
                return;
            }
            if (recognizer == null) {
                initRecognizer();
            }
            if (recognizer != null && !recognizer.isEngineActive()) {
                // Cooldown example: last start at 10,000 ms and now 10,500 ms gives elapsed 500,
                // so the retry is posted in 700 ms. At elapsed 1,150 the delay of 50 is raised to
                // the 100 ms floor.
                long now = SystemClock.elapsedRealtime();
                long elapsed = now - lastStartElapsedMs;
                if (elapsed < START_COOLDOWN_MS) {
                    long delay = START_COOLDOWN_MS - elapsed;
                    if (!startRetryPending) {
                        startRetryPending = true;
                        // Only one retry is queued at a time. Further requests inside the window
                        // just log and return.
                        handler.postDelayed(startRetryTask, Math.max(100L, delay));
                    }
                    Log.d(TAG, "启动请求处于冷却窗口，延迟补偿启动: " + delay + "ms");
                    return;
                }
                // The timestamp is taken only on a real start attempt, so deferred requests do not
                // push the window forward.
                lastStartElapsedMs = now;
                logAudioRouteSnapshot("start_recognition_request");

                recognizer.startRecognition();
            }
        } catch (Exception e) {
            Log.e(TAG, "启动语音识别失败: " + e.getMessage(), e);
            broadcastEvent("error", "启动失败: " + e.getMessage());
        }
    }

    public final void stopRecognition() {
        try {
            // Pending start retries are cancelled first so a delayed startRetryTask cannot restart
            // what is being stopped.
            cancelStopRetry();
            cancelStartRetry();
            if (recognizer != null && recognizer.isEngineActive()) {
                logAudioRouteSnapshot("stop_recognition_request");

                // 标记不再运行，取消待执行的切换/超时，并停止当前引擎
                HybridSpeechRecognitionManager rec = recognizer;
                // running is cleared and the switch and timeout callbacks removed before stopping
                // the engine, so no queued switch relaunches an engine. When no engine is active,
                // these fields are left unchanged.
                rec.running = false;
                rec.mainHandler.removeCallbacks(rec.delayedSwitchTask);
                rec.mainHandler.removeCallbacks(rec.timeoutTask);
                rec.switchScheduled = false;
                rec.switchStartTime = 0L;
                rec.stopCurrentEngine();
            }
        } catch (Exception e) {
            Log.e(TAG, "停止语音识别失败: " + e.getMessage(), e);
            broadcastEvent("error", "停止失败: " + e.getMessage());
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, and creating one with an existing id is
        // harmless, so calling this on every onCreate is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "语音助手后台识别",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("用于息屏状态保持语音识别服务运行");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 创建识别结果通知渠道（高 importance）
     */
    private void createResultNotificationChannel() {
        // This channel uses high importance so result notifications can appear as heads-up, unlike
        // the low-importance standing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    RESULT_NOTIFICATION_CHANNEL_ID,
                    "图像识别结果",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("图像识别完成时显示结果通知");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    public final void showForegroundNotification(String text) {
        Intent openIntent = new Intent(this, DeviceSelectActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. UPDATE_CURRENT with request
        // code 0 reuses one PendingIntent for every call.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationBuilderCompat builder = new NotificationBuilderCompat(this, NOTIFICATION_CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_logo;
        builder.contentTitle = NotificationBuilderCompat.limitCharSequenceLength("星帆 语音助手");
        builder.contentText = NotificationBuilderCompat.limitCharSequenceLength(text);
        // -1 = PRIORITY_LOW
        builder.priority = -1;
        // An ongoing notification cannot be swiped away while the service runs in the foreground.
        builder.setOngoing();
        builder.contentIntent = pendingIntent;

        Notification notification = builder.build();
        // From API 34 the foreground start goes through ApiCompat.startVoiceWakeForeground.
        // Earlier versions call startForeground directly with NOTIFICATION_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ApiCompat.startVoiceWakeForeground(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public final void broadcastEvent(String event, String message) {
        Intent intent = new Intent("com.pelverex.ai.action.voice.RECOGNITION_EVENT");
        // setPackage limits the broadcast to this app, and a null message is sent as "" so
        // receivers never get a null "text".
        intent.setPackage(getPackageName());
        intent.putExtra("event", event);
        intent.putExtra("text", message == null ? "" : message);
        sendBroadcast(intent);
    }

    public static void restartAfterErrors(VoiceWakeForegroundService service) {
        try {
            Log.w(TAG, "检测到连续识别错误，执行识别服务重建");
            // Stop, release, clear, then init. If release throws, the catch skips initRecognizer
            // and the old recognizer reference stays in place.
            service.stopRecognition();
            if (service.recognizer != null) {
                service.recognizer.release();
                service.recognizer = null;
            }
            service.initRecognizer();
        } catch (Exception e) {
            Log.e(TAG, "重建语音识别服务失败: " + e.getMessage(), e);
        }
    }

    /**
     * Unknown values fall through to "MODE_" plus the number, so -1 for a missing AudioManager
     * logs as "MODE_-1".
     */
    public static String audioModeName(int mode) {
        switch (mode) {
            case android.media.AudioManager.MODE_NORMAL: return "MODE_NORMAL";
            case android.media.AudioManager.MODE_RINGTONE: return "MODE_RINGTONE";
            case android.media.AudioManager.MODE_IN_CALL: return "MODE_IN_CALL";
            case android.media.AudioManager.MODE_IN_COMMUNICATION: return "MODE_IN_COMMUNICATION";
            default: return "MODE_" + mode;
        }
    }

    /**
     * 应用是否在前台可见（FOREGROUND 或 VISIBLE）
     */
    public static boolean isAppInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the importance of this process. Only FOREGROUND or VISIBLE
            // count as foreground, and any exception reports false, i.e. background.
            ActivityManager.getMyMemoryState(info);
            int imp = info.importance;
            return imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void releaseWakeLock() {
        try {
            // isHeld is checked first so release is never called on a lock that is not held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "释放WakeLock失败: " + e.getMessage(), e);
        }
    }

    public final void logAudioRouteSnapshot(String reason) {
        try {
            // With no AudioManager, nothing is logged.
            if (audioManager == null) return;
            boolean scoOn = audioManager.isBluetoothScoOn();
            boolean speakerOn = audioManager.isSpeakerphoneOn();
            int mode = audioManager.getMode();

            StringBuilder sb = new StringBuilder();
            sb.append("route_snapshot[").append(reason).append("] ")
                    .append("mode=").append(audioModeName(mode))
                    .append(", scoOn=").append(scoOn)
                    .append(", speakerOn=").append(speakerOn)
                    .append(", externalRecordingActive=").append(externalRecordingActive)
                    .append(", externalHint=").append(externalHint)
                    .append(", recognitionRequested=").append(recognitionRequested)
                    .append(", recognizing=").append(recognizer != null && recognizer.isEngineActive());

            BluetoothScoManager btMgr = App.getInstance().getSystemBluetoothManager();
            if (btMgr != null) {
                boolean callCompat;
                // Each compat flag is read under its own lock on btMgr, so the three values come
                // from separate moments rather than one atomic snapshot.
                synchronized (btMgr) {
                    callCompat = btMgr.externalCompatMode;
                }
                boolean mediaCompat;
                synchronized (btMgr) {
                    mediaCompat = btMgr.mediaCompatMode;
                }
                boolean bleCompat;
                synchronized (btMgr) {
                    bleCompat = btMgr.bleCompatMode;
                }
                sb.append(", callCompat=").append(callCompat)
                        .append(", mediaCompat=").append(mediaCompat)
                        .append(", bleCompat=").append(bleCompat);
            }

            Log.i("VoiceCallDiag", sb.toString());
        } catch (Exception e) {
            Log.w("VoiceCallDiag", "logAudioRouteSnapshot失败: " + e.getMessage());
        }
    }
}
