package com.pelverex.ai.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.configs.BleConfig;
import com.pelverex.ai.ActivityTextTask;
import com.pelverex.ai.AgreementActivity;
import com.pelverex.ai.AiDiagnosisActivity;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.MultiActionRunnable;
import com.pelverex.ai.R;
import com.pelverex.ai.SimultaneousInterpretationActivity;
import com.pelverex.ai.SpeakDoubleActivity;
import com.pelverex.ai.SpeakDoubleActivityTask;
import com.pelverex.ai.VideoActivity;
import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.push.PushAliasManager;
import com.pelverex.ai.push.PushManager;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DefaultValues;
import com.pelverex.ai.util.RemoteAiConfig;
import com.pelverex.ai.view.VoiceCommandView;
import app.callbacks.BackgroundTask;
import device.DeviceInfo;
import app.dispatch.TaskDispatcher;
import adapter.TargetAdapter;
import app.speech.AzureSpeechController;
import app.audio.ui.BleAudioFragment;
import app.audio.ui.FileFragment;
import app.audio.ui.TaskRunnable;
import app.audio.ui.VlcVideoFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 应用程序类，负责全局状态管理和服务初始化
 */
@SuppressLint("MissingPermission")
public class App extends Application {

    /**
     * Length of the window opened by markVoicePhotoForceHttpOnce. A mark made at wall-clock time
     * 1000 sets the deadline to 9000, so a consume at 8999 returns true and a consume at 9000 or
     * later returns false.
     */
    private static final long VOICE_PHOTO_FORCE_HTTP_WINDOW_MS = 8000L;
    /**
     * Every AI advice method substitutes this key for a null or blank key, so all such calls read
     * and write one shared cache slot instead of failing.
     */
    private static final String DEFAULT_AI_ADVICE_KEY = "default";
    /**
     * Used as the host for every dialog, toast and navigation in this class. When it is null,
     * those paths log and return without showing anything.
     */
    private Activity currentActivity; // 当前 Activity
    /**
     * showKickedOutDialog reads this first and falls back to currentActivity only when it is null.
     */
    private Activity resumedActivity; // 当前处于前台的 Activity
    private BleConnectionManager bleConnectionManager; // BLE 连接管理器
    /**
     * getWriteCharacteristic hands this out only while bleConnectionManager has a GATT and reports
     * ready. Otherwise the getter clears the reference, so a stale characteristic from a dropped
     * link is not reused.
     */
    private BluetoothGattCharacteristic writeCharacteristic; // BLE 写特征值
    /**
     * Manually cached device, and third in the fallback order of getConnectedDevice, after the
     * live GATT device and controlBluetoothDevice.
     */
    private BluetoothDevice connectedDevice; // 已连接设备
    /**
     * Last fallback in getConnectedDevice, so merely selecting a device for display already makes
     * the invitation flow treat the device as connected.
     */
    private BluetoothDevice selectedBluetoothDevice; // 展示选中的蓝牙设备
    /**
     * Second in the order of getConnectedDevice, returned whenever no GATT device is live.
     */
    private BluetoothDevice controlBluetoothDevice; // 当前使用的控制通道设备
    /**
     * Filled lazily by getAppDeviceId and mirrored in app_prefs under device_uid, so the value
     * survives process restarts.
     */
    private String deviceId; // 设备唯一标识
    /**
     * Resolved by getDeviceToken from memory, then the phone number, then a persisted or newly
     * generated UUID. Any value containing a hyphen is treated as temporary by
     * connectGlobalUserOnline and refreshDeviceToken.
     */
    private String deviceToken; // 全局设备标识 deviceToken
    /**
     * Loaded from device_prefs key DEVICE_TYPE in onCreate, with "color_light" as the default, and
     * written back by setDeviceType.
     */
    private String deviceType; // 设备类型设置
    private String targetActivity; // 目标页面
    /**
     * In-memory copy of the savedElementId entry in MyPrefs. getItsid reloads it from there
     * whenever it is null or empty.
     */
    private String itsid; // 用户标识
    private DeviceCallback photoCompleteCallback; // 拍照完成回调
    // ========== 图像识别 BLE 单通道分发 ==========
    private ImageRecognitionBleHandler imageRecognitionBleHandler;
    // 等待页面消费的图像识别结果
    private String pendingImageRecognitionPath; // 待处理图像路径
    /**
     * Set together with the path by setPendingImageRecognitionResult. The consume step needs both
     * path and name to be non-null, while the prompt may be null.
     */
    private String pendingImageRecognitionName; // 待处理图像名
    private String pendingImageRecognitionPrompt; // 待处理图像提示词
    /**
     * Stays at -1 until setEquipmentKind is called. No method here interprets the value.
     */
    private int equipmentKind = -1; // 设备类型
    private RecorderDeviceManager recorderDeviceManager; // 录音设备管理器
    private UrineAnalyzerManager urineAnalyzerManager; // 尿分仪设备管理器
    private EyeMassagerCommander eyeMassagerDeviceManager; // 眼部按摩仪设备管理器
    private HumidifierGattHandler humidifierDeviceManager; // 加湿器设备管理器
    // AI耳机设备管理器
    private AiEarphoneDeviceManager aiEarphoneDeviceManager;
    // AI耳机音频就绪标志
    // volatile 保证跨线程可见性
    private volatile boolean aiEarphoneAudioReady = false;
    // AI耳机设备信息缓存
    private String aiEarphoneName = null;  // 设备名称（蓝牙名称）
    /**
     * Written together with aiEarphoneAudioReady and aiEarphoneName by setAiEarphoneAudioReady,
     * and cleared together by clearAiEarphoneState.
     */
    private String aiEarphoneMac = null;   // 设备MAC地址
    
    // 带屏耳机管理器
    private ScreenEarphoneManager screenEarphoneDeviceManager;
    // 带屏耳机设备标识
    private String screenEarphoneClientId = null;
    // 带屏耳机设备BLE MAC
    private String screenEarphoneMac = null;
    // 带屏耳机经典蓝牙MAC
    private String screenEarphoneClassicMac = null;
    /**
     * Flag that callers read and set through its accessors. volatile makes a write from one thread
     * visible to readers on other threads.
     */
    private volatile boolean audioNotReadyWarned = false; // 音频链路未就绪提示是否已显示
    private MainActivity mainActivity; // MainActivity 引用
    private SpeechRecognitionService speechRecognitionService; // 全局语音识别服务
    private VoiceCommandView draggableComponent; // 可拖动组件（全局语音输入球）
    private BleAudioFragment activeBleAudioFragment; // 当前激活的 BLE 音频页面
    private VlcVideoFragment activeVideoFragment; // 当前激活的视频页面
    
    // 是否已完成 WebSocket 首次检查
    private boolean isWebSocketFirstCheckCompleted = false;
    
    /**
     * Created once in initGlobalMessageListener. updateWebSocketDisconnectHandlerContext checks
     * it, but nothing here calls into it.
     */
    private WebSocketDisconnectHandler webSocketDisconnectHandler; // WebSocket 断开处理器
    /**
     * Set only after the listener is attached and the connect attempt is made, so a repeated call
     * returns early without creating a second handler or listener.
     */
    private boolean isGlobalMessageListenerInitialized = false; // 全局消息监听器是否已初始化
    // ========== 对讲/同声传译邀请防重复处理 ==========
    // 处理中的 roomId 集合，防止重复处理同一邀请
    private final java.util.Set<String> processingInvitationRoomIds = new java.util.HashSet<>();
    private boolean isActivityReady = false; // MainActivity 是否已准备就绪
    /**
     * Guards initUserOnlineService, so the WebSocket singleton gets its message listener attached
     * only once.
     */
    private boolean isServiceInitialized = false; // 用户在线服务是否已初始化（避免重复初始化）
    // ========== 实时录像 WebSocket 断开弹窗抑制 ==========
    // 实时录像期间抑制全局 WebSocket 断开弹窗
    private boolean suppressWebSocketDialogForRealtimeVideo = false;
    // ========== BLE 文件传输状态 ==========
    // true  : 当前存在主动文件传输
    // false : 当前主动文件传输已结束
    private volatile boolean bleFileTransferInProgress = false;
    /**
     * Wall-clock milliseconds of the last setBleFileTransferInProgress call. Stays at 0 until that
     * method first runs.
     */
    private volatile long bleFileTransferStateChangedAtMs = 0L;
    // 最近一次 setBleFileTransferInProgress 传入的原因
    private volatile String bleFileTransferStateReason = "init";
    // ========== MainActivity 前台 BLE 回调状态 ==========
    private volatile boolean mainActivityBleCallbackRegistered = false;
    // ========== 语音拍照强制 HTTP 兜底标记 ==========
    // 截止时间之前的下一次图片保存直接走 HTTP，消费一次后清零
    private volatile long voicePhotoForceHttpDeadlineMs = 0L;
    /**
     * Mirror of the cached content for currentAiAdviceKey. getAiAdviceContent returns it only when
     * the cache has no entry for that key.
     */
    private String aiAdviceContent = "";
    /**
     * Mirror of the loading flag for currentAiAdviceKey. isAiAdviceLoading falls back to it when
     * the loading cache has no entry.
     */
    private boolean aiAdviceLoading = false;
    /**
     * Selects which cache entries the key-less getters and setters act on. Only listener
     * notifications for this key reach the UI.
     */
    private String currentAiAdviceKey = DEFAULT_AI_ADVICE_KEY;
    /**
     * Per-key AI advice text. clearAiCache empties it together with the two maps below.
     */
    private final Map<String, String> aiAdviceContentCache = new HashMap<>();
    /**
     * Per-key loading flags. Both a success and a failure write false for their key.
     */
    private final Map<String, Boolean> aiAdviceLoadingCache = new HashMap<>();
    /**
     * Per-key failure text. It is removed when new content arrives or when a load starts, so a
     * stale error is not shown next to fresh data.
     */
    private final Map<String, String> aiAdviceFailureMessageCache = new HashMap<>();
    /**
     * Report JSON tied to the current advice. Set by callers and reset to null by clearAiCache.
     */
    private String currentAiAdviceReportJson;
    private String currentAiAdviceTrendJson;
    /**
     * Created lazily by the synchronized getSystemBluetoothManager and set back to null by
     * releaseSystemBluetoothManager, so a later get creates a fresh manager.
     */
    private BluetoothScoManager systemBluetoothManager; // 系统蓝牙管理器
    private ExecutorHolder messagePushService; // 消息推送服务
    private EnhancedWebSocketManager enhancedWebSocketManager; // WebSocket管理器
    private UserOnlineForegroundService foregroundService; // 前台服务
    /**
     * Assigned at the start of onCreate. getInstance returns null before that point.
     */
    private static App instance; // 应用单例
    private FileFragment activeFileFragment; // 当前激活的文件页面
    /**
     * Notification methods cast this to AiDiagnosisActivity, so any listener set here must be that
     * Activity or the cast throws ClassCastException.
     */
    private RoomCallback2 aiAdviceListener; // AI建议页面数据变更回调
    // 待消费的踢下线原因：触发踢下线时无前台 Activity 则暂存，
    // Activity 就绪后再弹出提示
    private String pendingKickReason = null;

    /**
     * Runs on the main thread. Only cheap or order-sensitive setup happens here, and heavier setup
     * is moved to a background thread at the end.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super so that the background init steps, which call
        // App.getInstance(), never see null.
        instance = this;

        // 启动轻量级后台监控（不影响主线程）
        Context appContext = getApplicationContext();
        // Crash handling and the monitoring threads are set up only when an application context is
        // available.
        if (appContext != null) {
            // 仅安装一次全局未捕获异常处理器
            if (!HexUtil.crashHandlerInstalled) {
                // The static flag is set before the handler is installed, so a second onCreate in
                // the same process does not wrap the handler twice.
                HexUtil.crashHandlerInstalled = true;
                // The previous default handler is captured and handed to CrashHandler, so the
                // existing handler chain is kept rather than thrown away.
                Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appContext, originalHandler));
            }
            try {
                // Catches Throwable, including Error, so a failing HexUtil.init cannot stop
                // onCreate from reaching the remaining setup.
                HexUtil.init(appContext);
            } catch (Throwable e) {
                // 启动期任何异常（含 Error）均不允许阻断 App 进程
            }
            // 启动崩溃心跳线程
            Thread heart = new Thread(new androidx.appcompat.app.BackgroundJob(appContext, 5), "CrashHeartbeat");
            // Daemon threads do not keep the JVM from exiting. Both are started unconditionally
            // whenever appContext is non-null.
            heart.setDaemon(true);
            heart.start();
            // 启动崩溃日志上传线程
            Thread upload = new Thread(new androidx.appcompat.app.BackgroundJob(appContext, 4), "CrashUpload");
            upload.setDaemon(true);
            upload.start();
        }
        // 全局关闭夜间模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // 注册生命周期回调，追踪Activity
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this, 0));
        // 仅记录设备信息
        try {
            // Build fields are only logged. Any exception is swallowed, since this information is
            // not needed for startup.
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            String brand = android.os.Build.BRAND;
            int sdkInt = android.os.Build.VERSION.SDK_INT;
            Log.i("App", "设备信息: manufacturer=" + manufacturer + ", model=" + model
                    + ", brand=" + brand + ", sdk=" + sdkInt);
        } catch (Exception e) {
            // 忽略，设备信息读取失败不影响启动
        }

        // 加载设备类型设置
        SharedPreferences prefs = getSharedPreferences("device_prefs", android.content.Context.MODE_PRIVATE);
        // Read synchronously here, so getDeviceType already returns a value before any Activity
        // starts.
        deviceType = prefs.getString("DEVICE_TYPE", "color_light");

        // 初始化百度地图 SDK
        try {
            // Both privacy-agreement calls come before initialize and before any location use.
            // Error is caught in addition to Exception, because a failed native library load
            // surfaces as an Error.
            com.baidu.mapapi.SDKInitializer.setAgreePrivacy(this, true);
            Log.d("App", "核心SDK隐私政策同意设置完成");
            com.baidu.mapapi.SDKInitializer.initialize(this);
            Log.d("App", "核心SDK初始化完成");
            com.baidu.mapapi.SDKInitializer.setCoordType(com.baidu.mapapi.CoordType.BD09LL);
            Log.d("App", "坐标类型设置完成");
            com.baidu.location.LocationClient.setAgreePrivacy(true);
            Log.d("App", "LocationClient隐私政策同意设置完成");
        } catch (Exception e) {
            Log.e("App", "百度地图SDK初始化失败: " + e.getMessage(), e);
        } catch (Error e) {
            Log.e("App", "百度地图SDK初始化发生严重错误(JNI/Native): " + e.getMessage(), e);
        }

        // BLE连接管理器
        try {
            // Created on the main thread before the heavy-init thread starts, because
            // initDraggableComponent and initImageRecognitionBleHandler read it to register BLE
            // callbacks. If construction throws, the field stays null and those steps skip
            // registration.
            bleConnectionManager = new BleConnectionManager(this);
        } catch (Exception e) {
            Log.e("App", "BLE连接管理器初始化失败: " + e.getMessage(), e);
        }

        // 初始化连接诊断日志
        try {
            // The static context is set before initAndUploadPending runs, so diagnostics code has
            // a context during that upload.
            ConnectionDiagnostics.appContext = getApplicationContext();
            ConnLogUploader.initAndUploadPending(this);
        } catch (Exception e) {
            Log.e("App", "连接诊断日志初始化失败: " + e.getMessage(), e);
        }

        // 在后台线程中进行重型初始化，避免阻塞主线程
        new Thread(this::runHeavyInit, "App-HeavyInit").start();
    }

    /**
     * Runs in a fixed order. UserOnlineService creates enhancedWebSocketManager before
     * GlobalMessageListener calls connectGlobalUserOnline, which connects through it.
     * DraggableComponent and ImageRecognitionBleHandler register callbacks on the
     * bleConnectionManager built in onCreate. Each step goes through runInitStep, so a throw in
     * one step is logged and the next still runs.
     */
    private void runHeavyInit() {
        Thread.currentThread().setName("App-HeavyInit");
        // Drops one priority level below normal so this work competes less with the main thread.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        try {
            // Gives this thread a Looper so that steps which create a Handler without naming a
            // Looper can do so here. A second prepare on the same thread would throw, and that
            // throw is ignored.
            android.os.Looper.prepare();
        } catch (Exception ignored) {}
        
        runInitStep("RemoteAiConfig", this::runRemoteAiConfigInit);
        runInitStep("MelnovelSDK", this::initMelnovelSDK);
        runInitStep("DraggableComponent", this::initDraggableComponent);
        runInitStep("UserOnlineService", this::initUserOnlineService);
        runInitStep("GlobalMessageListener", this::initGlobalMessageListener);
        runInitStep("ImageRecognitionBleHandler", this::initImageRecognitionBleHandler);
        runInitStep("PreloadDeviceId", this::preloadDeviceId);
        runInitStep("ServiceSwitch", this::touchUtilStaticField);
        runInitStep("JPush", this::callEnsurePushManagerInit);
        Log.i("App", "重型初始化全部完成");
    }

    /**
     * Catches both Exception and Error, logs them with the step name and returns normally, which
     * lets runHeavyInit continue with the next step.
     */
    private void runInitStep(String stepName, Runnable step) {
        try {
            step.run();
        } catch (Exception e) {
            Log.e("App", "初始化步骤 [" + stepName + "] 失败: " + e.getMessage(), e);
        } catch (Error e) {
            Log.e("App", "初始化步骤 [" + stepName + "] 发生严重错误: " + e.getMessage(), e);
        }
    }

    private void touchUtilStaticField() {
        // Reads a static field of DefaultValues into an unused local. Only the access itself
        // matters to this step.
        int test = DefaultValues.DEFAULT_VALUE; // 触发静态初始化
    }

    private void callEnsurePushManagerInit() {
        // Run last in runHeavyInit, after every other step has either finished or logged its
        // failure.
        PushManager.ensureInit(this);
    }

    private void preloadDeviceId() {
        // getAppDeviceId may read ANDROID_ID, so it runs only after the privacy flag in MyPrefs is
        // true. Otherwise the id is created on its first later use.
        if (isPrivacyPolicyAgreed()) {
            getAppDeviceId();
            Log.w("App", "设备标识预加载完成（隐私已同意）: " + deviceId);
        } else {
            Log.d("App", "隐私政策未同意，跳过设备标识预加载，待用户同意后延迟加载");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only releases the voice component's resources. currentActivity is deliberately left
        // untouched.
        releaseSpeechRecognition();
        Log.d("App", "App onTerminate调用，保持currentActivity引用");
    }
    
    /**
     * 加载远程 AI 配置（在子线程中调用）
     */
    private void runRemoteAiConfigInit() {
        // The context is set before the compareAndSet, so the loader thread always finds it. The
        // atomic flip from false to true lets only the first caller start the RemoteAiConfig
        // thread.
        RemoteAiConfig.appContext = getApplicationContext();
        if (RemoteAiConfig.initialized.compareAndSet(false, true)) {
            new Thread(new BackgroundTask(14), "RemoteAiConfig").start();
        }
    }

    /**
     * 初始化Yasee蓝牙SDK
     */
    private void initMelnovelSDK() {
        try {
            // 设置Context
            Melnovel.getSingle().setContext(getApplicationContext());

            // 配置蓝牙扫描参数
            BleConfig bleConfig = new BleConfig(15, "Y911", true);
            // Replaces the SDK's scan config with a new BleConfig. updateBleConfigDeviceName later
            // builds one with the same first and third arguments and only a new name.
            Melnovel.getSingle().bleConfig = bleConfig;

            Log.d("App", "Melnovel SDK 初始化成功");
        } catch (Exception e) {
            Log.e("App", "Melnovel SDK 初始化失败: " + e.getMessage());
        } catch (Error e) {
            Log.e("App", "Melnovel SDK 初始化发生严重错误: " + e.getMessage(), e);
        }
    }

    /**
     * 更新 BleConfig 中的设备名称
     *
     * @param deviceName 设备名称
     */
    public void updateBleConfigDeviceName(String deviceName) {
        try {
            // Only the name argument changes compared with the config built in initMelnovelSDK.
            // Failures are logged, and the previous config stays in place.
            BleConfig bleConfig = new BleConfig(15, deviceName, true);
            Melnovel.getSingle().bleConfig = bleConfig;
            Log.d("App", "更新 BleConfig 设备名称: " + deviceName);
        } catch (Exception e) {
            Log.e("App", "更新 BleConfig 失败: " + e.getMessage());
        }
    }

    /**
     * A non-null guard context marks VoiceWakeGuard as already started, so a second call does not
     * start it again. The BLE callback is registered only when bleConnectionManager exists. Either
     * way the guard is started once, and a later call will not retry the registration because the
     * context is now set.
     */
    private void initDraggableComponent() {
        // 初始化可拖动组件
        // 初始化 VoiceWakeGuard 语音唤醒守卫
        VoiceWakeGuard guard = VoiceWakeGuard.getInstance();
        if (guard.appContext != null) {
            Log.d("VoiceWakeGuard", "VoiceWakeGuard 已初始化，忽略重复调用");
        } else {
            guard.appContext = getApplicationContext();
            if (!guard.bleCallbackRegistered) {
                App app = getInstance();
                if (app != null) {
                    BleConnectionManager bleManager = app.getBleConnectionManager();
                    if (bleManager != null) {
                        // BleCallbackBridge wraps the guard so that BLE connection events reach
                        // it. The registered flag is set only after addCallback succeeds.
                        bleManager.addListener(new BleEventForwarder(guard, 2));
                        guard.bleCallbackRegistered = true;
                        Log.d("VoiceWakeGuard", "已注册 BLE 连接回调");
                    }
                }
            }
            guard.start();
            Log.d("VoiceWakeGuard", "VoiceWakeGuard 已启动, guardEnabled=true");
        }

        // 创建可拖动组件实例（App 全局共享一个）
        draggableComponent = new VoiceCommandView(this);

        // 设置布局参数
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The component has no parent yet, so measuring with UNSPECIFIED reports its natural
        // wrap-content size, and that size is used to center it.
        draggableComponent.setLayoutParams(params);

        // 测量组件大小
        draggableComponent.measure(
                android.view.View.MeasureSpec.UNSPECIFIED,
                android.view.View.MeasureSpec.UNSPECIFIED);

        // 计算屏幕中央位置
        int componentWidth = draggableComponent.getMeasuredWidth();
        int componentHeight = draggableComponent.getMeasuredHeight();
        // Centers the component on the screen. With a 1080x2340 screen and a measured 200x200
        // component, the left edge is (1080-200)/2 = 440 and the top is (2340-200)/2 = 1070.
        int centerX = (int) ((screenWidth - componentWidth) / 2.0F);
        int centerY = (int) ((screenHeight - componentHeight) / 2.0F);

        // 设置初始位置
        draggableComponent.layout(centerX, centerY, centerX + componentWidth, centerY + componentHeight);

        // 确保组件可见（虽然还没添加到窗口）
        draggableComponent.setVisibility(android.view.View.VISIBLE);

        // 设置默认文本
        draggableComponent.setButtonText("语音");
        // Default labels for the single shared component, which is later moved between Activities
        // by attachDraggableComponentToActivity.
        draggableComponent.setDisplayText("点击开始语音识别");

        Log.d("App", "全局可拖动组件初始化完成，位置：屏幕中央");
    }

    public void attachDraggableComponentToActivity(Activity activity) {
        // Does nothing before initDraggableComponent has run, or when no Activity is given.
        if (draggableComponent == null || activity == null) {
            return;
        }

        // 如果组件已经有父视图，先移除
        android.view.ViewGroup parent = (android.view.ViewGroup) draggableComponent.getParent();
        // A View can have only one parent, and addView throws IllegalStateException if the view is
        // still attached elsewhere. The component is therefore detached from the previous Activity
        // first.
        if (parent != null) {
            parent.removeView(draggableComponent);
        }

        // 获取目标Activity的根视图
        View rootView = activity.findViewById(android.R.id.content);
        // Attaches only when the content root is a ViewGroup. Otherwise the component stays
        // detached from every window.
        if (rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;

            // 将可拖动组件添加到新的容器中
            draggableComponent.setElevation(100f);
            // Elevation 100 together with bringToFront keeps the component drawn above the
            // Activity's own views.
            rootViewGroup.addView(draggableComponent);
            draggableComponent.bringToFront();

            // 设置组件为隐藏状态
            draggableComponent.setVisibility(View.INVISIBLE);

            Log.d("App", "可拖动组件已附加到Activity，但设置为隐藏状态");
        }
    }

    /**
     * Creates the handler on every call and registers it with bleConnectionManager through
     * BleCallbackBridge. When the manager is null, the handler is kept but receives no BLE events
     * from this registration.
     */
    private void initImageRecognitionBleHandler() {
        // 全局图像识别 BLE 处理器，注册到 BLE 回调管理器
        imageRecognitionBleHandler = new ImageRecognitionBleHandler(this);
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        if (bleManager != null) {
            bleManager.addListener(new BleEventForwarder(imageRecognitionBleHandler, 0));
            Log.d("ImageRecognitionBleHandler", "全局图像识别BLE回调已注册");
        } else {
            Log.w("ImageRecognitionBleHandler", "BLEConnectionManager 未初始化，稍后注册");
        }

        Log.d("App", "全局图像识别BLE处理器初始化完成");
    }

    /**
     * Only attaches the message listener to the WebSocket singleton. It neither connects nor
     * starts the foreground service; connectGlobalUserOnline and startUserOnlineForegroundService
     * do that later.
     */
    private void initUserOnlineService() {
        if (isServiceInitialized) {
            return;
        }
        Log.d("App", "初始化用户在线服务");
        EnhancedWebSocketManager manager;
        // The singleton is created under the class lock, so concurrent callers all receive the
        // same EnhancedWebSocketManager.
        synchronized (EnhancedWebSocketManager.class) {
            if (EnhancedWebSocketManager.instance == null) {
                EnhancedWebSocketManager.instance = new EnhancedWebSocketManager();
            }
            manager = EnhancedWebSocketManager.instance;
        }
        enhancedWebSocketManager = manager;
        // PayloadHolder wraps this App as the listener for incoming socket messages.
        manager.eventListener = new PayloadHolder(this, 27);
        isServiceInitialized = true;
        Log.d("App", "用户在线服务初始化完成（前台服务和WebSocket延迟到用户授权后启动）");
    }

    /**
     * Runs after initUserOnlineService in runHeavyInit, because connectGlobalUserOnline relies on
     * enhancedWebSocketManager already being assigned.
     */
    private void initGlobalMessageListener() {
        if (isGlobalMessageListenerInitialized)
            return;

        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity = getCurrentActivity();
        }

        webSocketDisconnectHandler = new WebSocketDisconnectHandler();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        ExecutorHolder holder;
        // Same lazily created singleton pattern as EnhancedWebSocketManager, with the check and
        // the create under one class lock.
        synchronized (ExecutorHolder.class) {
            if (ExecutorHolder.instance == null) {
                ExecutorHolder.instance = new ExecutorHolder();
            }
            holder = ExecutorHolder.instance;
        }
        messagePushService = holder;
        // The dispatcher is installed before the connect attempt, so messages that arrive right
        // after connecting already have a handler.
        setupGlobalMessageListener();
        connectGlobalUserOnline(); // 使用 deviceToken 连接全局用户在线服务

        isGlobalMessageListenerInitialized = true;
        Log.d("App", "全局消息监听器初始化完成");
    }

    /**
     * 设置全局消息监听 - 简化版本，专注于消息转发
     */
    private void setupGlobalMessageListener() {
        // 设置消息处理器，直接转发到MessageManager
        PayloadHolder.getInstance(this).globalMessageListener = new TaskDispatcher(this, 24);
    }

    /**
     * Connects only when a real login token exists and the socket is not already connected. When
     * no login has happened yet, the connect is left to startUserOnlineForegroundService.
     */
    private void connectGlobalUserOnline() {
        // 使用 deviceToken 连接
        String token = getDeviceToken();

        // 如果 token 为空或为临时值（UUID），跳过连接，等待登录成功后再连接
        if (token == null || token.isEmpty() || token.contains("-")) {
            Log.d("App", "尚未登录或 deviceToken 为临时值，延迟 WebSocket 连接到登录成功后");
            return;
        }

        // 单例WebSocket：若已连接则跳过，不重复连接
        if (enhancedWebSocketManager != null && !enhancedWebSocketManager.connected.get()) {
            Log.d("App", "正在连接全局用户在线状态服务...");
            enhancedWebSocketManager.connect();
        }
    }

    /**
     * 将 WebSocket 消息转发给 MessageManager - 消息分类处理
     */
    private void forwardMessageToMessageManager(Map<String, Object> data) {
        // Sorts incoming messages in a fixed order: a top-level room_invitation type, then a
        // room_invitation messageType inside data, then a message type with a notification, chat
        // or system subtype. Anything else falls through without action. The casts are unchecked,
        // so a non-String value under these keys throws ClassCastException to the caller.
        String type = (String) data.get("type");
        Object messageData = data.get("data");

        // 1. 处理直接的房间邀请消息
        if ("room_invitation".equals(type)) {
            Log.d("App", "检测到直接房间邀请消息，直接处理");
            handleDirectRoomInvitation(data);
            return;
        }

        // 2. 检查 data 中的 messageType
        if (messageData instanceof Map) {
            Map<String, Object> innerData = (Map<String, Object>) messageData;

            if ("room_invitation".equals(innerData.get("messageType"))) {
                Log.d("App", "检测到 data 中的房间邀请消息，直接处理");
                String roomId = (String) innerData.get("roomId");
                String inviterId = (String) innerData.get("inviterId");
                String roomType = (String) innerData.get("roomType");
                String roomTitle = (String) data.get("content");

                // An invitation without a room type is treated as simultaneous, and a missing
                // title is filled from that type. For example, no roomType and no content gives
                // the title for a simultaneous room.
                if (roomType == null)
                    roomType = "simultaneous";
                if (roomTitle == null)
                    roomTitle = getDefaultInvitationContent(roomType);

                // Both ids are required. Without them the method still returns below, so the
                // message is not passed on to the general handlers.
                if (roomId != null && inviterId != null) {
                    if (currentActivity != null) {
                        final String finalRoomId = roomId;
                        final String finalInviterId = inviterId;
                        final String finalRoomTitle = roomTitle;
                        final String finalRoomType = roomType;
                        // The socket callback may run off the main thread, so the dialog is built
                        // on the Activity's UI thread.
                        currentActivity.runOnUiThread(() -> showGlobalInvitationDialog(finalRoomId, finalInviterId, finalRoomTitle, finalRoomType));
                    } else {
                        Log.e("App", "当前没有活动的Activity，无法显示弹窗");
                    }
                }
                return;
            }
        }

        // 3. 处理普通消息类型的房间邀请和拒绝通知
        if ("message".equals(type) && messageData instanceof Map) {
            Map<String, Object> innerData = (Map<String, Object>) messageData;
            String messageType = (String) innerData.get("type");
            String content = (String) innerData.get("content");
            Object messageInnerData = innerData.get("data");

            Log.d("App", "消息数据类型: " + messageType + ", 内容: " + content);

            // 安全地处理 messageInnerData
            Map<String, Object> messageData2 = new HashMap<>();
            // Falls back to an empty map, so the checks below and the handlers always receive a
            // non-null map.
            if (messageInnerData instanceof Map) {
                messageData2 = (Map<String, Object>) messageInnerData;
            }

            // 检查是否是拒绝邀请通知
            if ("notification".equals(messageType) &&
                    messageData2.containsKey("messageType") &&
                    "room_invitation_response".equals((String) messageData2.get("messageType"))) {

                // Only an explicit false counts as a rejection. A null or true value, or a missing
                // responderId, falls through to normal notification handling.
                Boolean accepted = (Boolean) messageData2.get("accepted");
                // 只检查是否为拒绝，不检查roomId
                if (accepted != null && !accepted) {
                    // 这是拒绝邀请的通知
                    String responderId = (String) messageData2.get("responderId");
                    if (responderId != null && !responderId.isEmpty()) {
                        // 创建final变量用于lambda表达式
                        final String finalResponderId = responderId;
                        final String finalContent = content;
                        Log.d("App", "检测到拒绝邀请通知，响应者ID: " + finalResponderId);
                        // 显示拒绝邀请通知
                        if (currentActivity != null) {
                            currentActivity.runOnUiThread(() -> showRejectInvitationDialog(finalResponderId, finalContent));
                        } else {
                            Log.e("App", "当前没有活动的Activity，无法显示拒绝邀请通知");
                        }
                        return; // 处理完拒绝邀请后直接返回
                    }
                }
            }

            // 使用 MessageManager 处理普通消息
            PayloadHolder messageManager = PayloadHolder.getInstance(this);
            Log.d("MessageManager", "处理接收到的消息, 类型: " + messageType + ", 内容: " + content);
            // Without a global listener the message is dropped with a warning, even though the
            // handlers belong to PayloadHolder itself.
            if (messageManager.globalMessageListener == null) {
                Log.w("MessageManager", "没有设置全局消息监听器");
            } else {
                try {
                    // A null messageType makes switch on a String throw NullPointerException,
                    // which the catch below logs as a handling error.
                    switch (messageType) {
                        case "notification":
                            messageManager.handleNotificationMessage(content, messageData2);
                            break;
                        case "chat":
                            messageManager.handleChatMessage(content, messageData2);
                            break;
                        case "system":
                            messageManager.handleSystemMessage(content, messageData2);
                            break;
                        default:
                            Log.w("MessageManager", "未知消息类型: " + messageType);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("MessageManager", "处理消息异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 获取默认的邀请内容
     */
    private String getDefaultInvitationContent(String roomType) {
        // Callers replace a null roomType with "simultaneous" before calling, because a switch on
        // a null String would throw.
        switch (roomType) {
            case "simultaneous":
                return "邀请您加入同声传译房间";
            case "speak_double":
                return "邀请您加入对讲房间";
            default:
                return "邀请您加入房间";
        }
    }

    /**
     * 获取房间类型显示名称
     */
    private String getRoomTypeDisplayName(String roomType) {
        // Produces the suffix shown in parentheses after the invitation title. Any type other than
        // the two known ones shows the unknown-type label.
        switch (roomType) {
            case "simultaneous":
                return "同声传译房间";
            case "speak_double":
                return "对讲房间";
            default:
                return "未知房间类型";
        }
    }

    /**
     * 接受邀请处理逻辑
     */
    private void handleAcceptInvitation(String roomId, String inviterId, String roomType) {
        // add 返回 false 表示已在处理中
        if (!processingInvitationRoomIds.add(roomId)) {
            Log.w("App", "邀请响应已处理中，跳过重复调用: " + roomId);
            return;
        }
        
        Log.d("App", "处理接受邀请: roomId=" + roomId + ", inviterId=" + inviterId + ", roomType=" + roomType);

        // 1. 检查设备连接状态
        boolean deviceConnected = (getConnectedDevice() != null);
        Log.d("App", "设备连接状态: " + (deviceConnected ? "已连接" : "未连接"));

        // 2. 检查Activity是否存在
        if (currentActivity == null) {
            Log.e("App", "当前没有活动的Activity，无法处理邀请");
            return;
        }

        // 3. 立即发送接受响应
        sendAcceptanceResponse(roomId, roomType, inviterId);

        // 4. 检查当前所在的界面
        boolean isInSimultaneousActivity = currentActivity instanceof SimultaneousInterpretationActivity;
        boolean isInSpeakDoubleActivity = currentActivity instanceof SpeakDoubleActivity;

        Log.d("App", "当前Activity类型: " + currentActivity.getClass().getSimpleName());
        Log.d("App", "是否在SimultaneousInterpretationActivity: " + isInSimultaneousActivity);
        Log.d("App", "是否在SpeakDoubleActivity: " + isInSpeakDoubleActivity);

        // 5. 判断是否在正确的界面
        boolean isInCorrectActivity = ("simultaneous".equals(roomType) && isInSimultaneousActivity)
                || ("speak_double".equals(roomType) && isInSpeakDoubleActivity);

        // 6. 处理逻辑
        if (isInCorrectActivity) {
            // Case 1: 已经在正确界面
            Log.d("App", "已在正确界面，准备加入房间");
            // Example: a speak_double invitation received inside SpeakDoubleActivity with a device
            // joins in place, while the same invitation received inside
            // SimultaneousInterpretationActivity navigates to SpeakDoubleActivity.
            if (deviceConnected) {
                joinRoomInCurrentActivity(roomId);
            } else {
                // 设备未连接
                showToast("请先连接设备");
            }
        } else {
            // Case 2: 不在正确界面
            Log.d("App", "不在正确界面，准备跳转到对应界面");
            // An unknown roomType never matches the current screen. With a device it opens the
            // simultaneous interpretation screen.
            if (deviceConnected) {
                // Case 2.1: 设备已连接，跳转至对应业务界面
                if ("simultaneous".equals(roomType)) {
                    Log.d("App", "设备已连接，跳转到同声传译界面");
                    navigateToSimultaneousInterpretation(roomId);
                } else if ("speak_double".equals(roomType)) {
                    Log.d("App", "设备已连接，跳转到对讲界面");
                    navigateToSpeakDouble(roomId);
                } else {
                    // 默认跳转到同声传译界面
                    Log.d("App", "未知房间类型，默认跳转到同声传译界面");
                    navigateToSimultaneousInterpretation(roomId);
                }
            } else {
                // Case 2.2: 设备未连接
                showToast("请先连接设备");
            }
        }
    }

    /**
     * Must run on the UI thread. Its only caller posts it through runOnUiThread.
     */
    private void showRejectInvitationDialog(String responderId, String content) {
        Log.d("App", "显示拒绝邀请通知弹窗，响应者ID: " + responderId + ", 内容: " + content);
        
        // 获取当前活动的Activity
        if (currentActivity == null) {
            Log.e("App", "当前没有活动的Activity，无法显示拒绝邀请通知弹窗");
            return;
        }

        try {
            // 创建拒绝邀请通知对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setTitle("房间邀请被拒绝");
            builder.setMessage("用户ID: " + responderId + "\n\n" + content);

            // 添加确定按钮
            builder.setPositiveButton("确定", (dialogInterface, which) -> dialogInterface.dismiss());

            // 创建并显示对话框
            AlertDialog dialog = builder.create();
            dialog.show();

            Log.d("App", "拒绝邀请通知弹窗显示完成");
        } catch (Exception e) {
            Log.e("App", "显示拒绝邀请通知弹窗时发生错误: " + e.getMessage());
        }
    }

    /**
     * 在当前界面加入房间
     */
    private void joinRoomInCurrentActivity(String roomId) {
        // For simultaneous rooms it sets roomId and userId, then asks the adapter for a
        // transcription task. Only when creation succeeds does it mark transcribing, start
        // transcription and clear the transcript buffer. For SpeakDoubleActivity it sets the room
        // and clears the title, then hands the rest to a task run on the UI thread.
        if (currentActivity instanceof SimultaneousInterpretationActivity) {
            SimultaneousInterpretationActivity activity = (SimultaneousInterpretationActivity) currentActivity;
            Log.d("SimultaneousInterpretationActivity", "joinRoomDirectlyWithRoomId: 接收到房间号 " + roomId);
            activity.roomId = roomId;
            if ((roomId == null ? "" : roomId).isEmpty()) {
                Log.w("SimultaneousInterpretationActivity", "房间ID为空");
            } else {
                String token = getInstance().getDeviceToken();
                // For a token "abc" the user id becomes "user_abc". Without a token it is "user_"
                // followed by the current millisecond time.
                activity.userId = token != null && !token.isEmpty() ? "user_" + token
                        : "user_" + System.currentTimeMillis();
                Log.d("SimultaneousInterpretationActivity", "创建实时转写任务中...");
                AzureSpeechController adapter = activity.translationAdapter;
                if (adapter != null) {
                    if (adapter.warmUpConnection()) {
                        activity.translating = true;
                        activity.refreshTranslationUi();
                    } else {
                        Log.e("SimultaneousInterpretationActivity", "创建实时转写任务失败");
                    }
                } else {
                    Log.e("SimultaneousInterpretationActivity", "同声传译适配器未初始化");
                }
            }
        } else if (currentActivity instanceof SpeakDoubleActivity) {
            SpeakDoubleActivity activity = (SpeakDoubleActivity) currentActivity;
            Log.d("SpeakDoubleActivity", "joinRoomDirectlyWithRoomId: 接收到房间号 " + roomId);
            activity.roomId = roomId;
            activity.roomTitle = "";
            activity.runOnUiThread(new SpeakDoubleActivityTask(activity, 9));
        }
    }

    /**
     * 跳转到同声传译界面
     */
    private void navigateToSimultaneousInterpretation(String roomId) {
        // NEW_TASK together with CLEAR_TOP brings up the interpretation screen with ROOM_ID and
        // ROOM_TYPE extras, clearing Activities above an existing instance. The receiving Activity
        // reads these extras.
        Intent intent = new Intent(currentActivity, SimultaneousInterpretationActivity.class);
        intent.putExtra("ROOM_ID", roomId);
        intent.putExtra("ROOM_TYPE", "simultaneous");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 清除顶部Activity
        currentActivity.startActivity(intent);
    }

    /**
     * 跳转到对讲界面
     */
    private void navigateToSpeakDouble(String roomId) {
        // Same flags as the simultaneous path, with ROOM_TYPE fixed to speak_double.
        Intent intent = new Intent(currentActivity, SpeakDoubleActivity.class);
        intent.putExtra("ROOM_ID", roomId);
        intent.putExtra("ROOM_TYPE", "speak_double");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 清除顶部Activity
        currentActivity.startActivity(intent);
    }

    /**
     * Must run on the UI thread, and every caller posts it through runOnUiThread. Invitation
     * protection is turned on first when Bluetooth SCO is connected, then the ringtone starts,
     * then the dialog is built. Both buttons and a cancel end the ringtone.
     */
    private void showGlobalInvitationDialog(String roomId, String inviterId, String roomTitle, String roomType) {
        Log.w("App", "全局邀请弹窗函数开始执行，房间类型：" + roomType);
        processingInvitationRoomIds.remove(roomId);

        // 1. 检查当前是否有活动的Activity
        if (currentActivity == null) {
            Log.e("App", "当前没有活动的Activity，无法显示弹窗");
            return;
        }

        // 2. 蓝牙已连接时启用邀请过渡保护，防止蓝牙断开
        BluetoothScoManager bluetoothScoManager = getSystemBluetoothManager();
        // Protection is enabled only for an already connected SCO link. Reject, cancel and any
        // dialog error turn it off again.
        if (bluetoothScoManager != null && bluetoothScoManager.audioConnected) {
            bluetoothScoManager.setInvitationProtection(true);
            Log.d("App", "已启用邀请过渡保护，防止蓝牙断连");
        }

        CallAudioManager callAudioManager;
        // Lazily created process-wide ringtone player, created under the class lock.
        synchronized (CallAudioManager.class) {
            if (CallAudioManager.instance == null) {
                CallAudioManager.instance = new CallAudioManager(this);
            }
            callAudioManager = CallAudioManager.instance;
        }

        // 3. 开启来电提示音，WAV 文件不可用时降级为 ToneGenerator
        synchronized (callAudioManager) {
            if (callAudioManager.ringing) {
                Log.w("CallAudioManager", "来电提示音已在播放中，跳过重复启动");
            } else {
                Log.d("CallAudioManager", "开始播放来电提示音");
                callAudioManager.ringing = true;
                boolean bluetoothRoute = callAudioManager.prepareSco();
                callAudioManager.useBluetoothRoute = bluetoothRoute;
                try {
                    // Plays the generated WAV when the file exists. A null or missing file, or any
                    // exception, falls back to the tone player on the same audio route.
                    File ringtoneFile = callAudioManager.generateRingtoneWav();
                    callAudioManager.ringtoneFile = ringtoneFile;
                    if (ringtoneFile != null && ringtoneFile.exists()) {
                        callAudioManager.startPlayer(callAudioManager.ringtoneFile, bluetoothRoute);
                    } else {
                        Log.w("CallAudioManager", "WAV文件生成失败，降级使用ToneGenerator");
                        callAudioManager.fallbackToTone(bluetoothRoute);
                    }
                } catch (Exception e) {
                    Log.e("CallAudioManager", "播放来电提示音失败，降级使用ToneGenerator: " + e.getMessage());
                    callAudioManager.fallbackToTone(bluetoothRoute);
                }
            }
        }

        try {
            // 4. 构建并显示对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            LayoutInflater inflater = currentActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_room_invitation, null);
            builder.setView(dialogView);

            // 获取对话框组件
            TextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
            TextView tvInviterName = dialogView.findViewById(R.id.tv_inviter_name);
            TextView tvAvatar = dialogView.findViewById(R.id.tv_avatar);
            TextView btnAccept = dialogView.findViewById(R.id.btn_accept);
            TextView btnReject = dialogView.findViewById(R.id.btn_reject);

            Log.d("App", "对话框组件获取完成");

            // 设置显示内容
            tvDialogTitle.setText(roomTitle + "（" + getRoomTypeDisplayName(roomType) + "）");
            tvInviterName.setText(inviterId);
            // Shows the first letter of the trimmed inviter id, in upper case. For example " bob "
            // gives "B", and a null or blank id gives "?".
            tvAvatar.setText(inviterId != null && !inviterId.trim().isEmpty() ? inviterId.trim().substring(0, 1).toUpperCase() : "?");
            Log.d("App", "邀请信息设置完成");

            // 创建对话框
            AlertDialog dialog = builder.create();

            // 统一配置对话框窗口
            AppUtils.styleDialogWindow(dialog, 0);

            // 设置对话框取消监听器（用于停止铃声和关闭保护）
            dialog.setOnCancelListener(dialogInterface -> {
                // Runs only on cancel, such as the back key or a touch outside. Dismissing through
                // the buttons does not fire a cancel listener, so each button stops the ringtone
                // itself.
                Log.d("App", "邀请弹窗被取消，停止来电提示音");
                callAudioManager.stopRinging();
                disableInvitationProtectionIfNeeded();
            });

            // Accept stops the ringtone but leaves invitation protection on, while reject also
            // turns protection off.
            btnAccept.setOnClickListener(v -> onAcceptInvitationClicked(roomType, callAudioManager, dialog, roomId, inviterId, v));
            btnReject.setOnClickListener(v -> onRejectInvitationClicked(callAudioManager, dialog, roomId, inviterId, roomType, v));
            Log.d("App", "准备显示全局邀请弹窗");
            dialog.show();
            Log.d("App", "全局邀请弹窗显示完成");

        } catch (Exception e) {
            // If building the dialog fails, the ringtone and protection are switched off here so
            // they do not remain active without any dialog.
            Log.e("App", "显示全局邀请弹窗时发生错误: " + e.getMessage());
            // 发生错误时停止铃声
            callAudioManager.stopRinging();
            // 关闭邀请过渡保护
            disableInvitationProtectionIfNeeded();
            e.printStackTrace();
        }
        Log.d("App", "全局邀请弹窗函数执行结束");
    }

    /**
     * 若邀请过渡保护已开启则关闭
     */
    private void disableInvitationProtectionIfNeeded() {
        // The flag is read under the manager's lock and then switched off outside it. Nothing
        // happens when protection is already off.
        BluetoothScoManager bluetoothScoManager = getSystemBluetoothManager();
        if (bluetoothScoManager != null) {
            boolean protectionEnabled;
            synchronized (bluetoothScoManager) {
                protectionEnabled = bluetoothScoManager.invitationProtection;
            }
            if (protectionEnabled) {
                bluetoothScoManager.setInvitationProtection(false);
                Log.d("App", "已关闭邀请过渡保护");
            }
        }
    }

    /**
     * Ringtone first, then dismiss, then the accept flow. handleAcceptInvitation may show a toast
     * or start another Activity from currentActivity.
     */
    private void onAcceptInvitationClicked(String roomType, CallAudioManager callAudioManager, AlertDialog dialog, String roomId, String inviterId, View v) {
        Log.d("App", "用户点击接受邀请，房间类型：" + roomType);
        callAudioManager.stopRinging();
        dialog.dismiss();
        // 处理接受邀请逻辑
        handleAcceptInvitation(roomId, inviterId, roomType);
    }

    /**
     * Sends the rejection on a background thread, then turns protection off so normal Bluetooth
     * handling resumes.
     */
    private void onRejectInvitationClicked(CallAudioManager callAudioManager, AlertDialog dialog, String roomId, String inviterId, String roomType, View v) {
        Log.d("App", "用户点击拒绝邀请");

        // 停止来电提示音
        callAudioManager.stopRinging();

        // 关闭对话框
        dialog.dismiss();

        // 处理拒绝邀请逻辑
        handleRejectInvitation(roomId, inviterId, roomType);

        // 关闭邀请过渡保护，允许正常的蓝牙管理
        disableInvitationProtectionIfNeeded();

        Log.w("App", "拒绝房间邀请: " + roomId);
    }

    /**
     * 处理拒绝邀请逻辑
     */
    private void handleRejectInvitation(String roomId, String inviterId, String roomType) {
        // The rejection is sent only when an inviter id is present. MultiActionRunnable carries
        // accepted=false and a ResponseCallback tied to this App.
        Log.d("App", "处理拒绝邀请: roomId=" + roomId + ", inviterId=" + inviterId + ", roomType=" + roomType);

        // 发送拒绝响应
        if (inviterId != null && !inviterId.isEmpty()) {
            // 获取消息管理器实例
            PayloadHolder messageManager = PayloadHolder.getInstance(this);

            TargetAdapter responseCallback = new TargetAdapter(this, 26);

            // Runs on a new thread, so the network send never blocks the UI thread that runs the
            // button handler.
            new Thread(new MultiActionRunnable(roomId, false, roomType, inviterId, responseCallback)).start();
        } else {
            Log.e("App", "邀请人ID为空，无法发送拒绝消息");
        }
    }

    /**
     * 发送接受响应
     */
    private void sendAcceptanceResponse(String roomId, String roomType, String inviterId) {
        // Mirrors handleRejectInvitation with accepted=true and a DeviceInfo callback. Nothing is
        // sent when inviterId is null or empty.
        if (inviterId != null && !inviterId.isEmpty()) {
            // 获取消息管理器实例
            PayloadHolder messageManager = PayloadHolder.getInstance(this);

            DeviceInfo deviceInfo = new DeviceInfo(9);

            new Thread(new MultiActionRunnable(roomId, true, roomType, inviterId, deviceInfo)).start();
        } else {
            Log.e("App", "邀请人ID为空，无法发送接受响应");
        }
    }

    private void showGlobalChatMessage(String senderId, String content, long timestamp) {
        // Shows a long toast on the current Activity. Without an Activity the message is dropped.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> {
                String text = "来自 " + senderId + " 的消息：" + content;
                Toast.makeText(currentActivity, text, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * 显示 Toast 消息
     */
    private void showToast(String message) {
        // A no-op when currentActivity is null. Otherwise it posts to the UI thread, so it is safe
        // to call from any thread.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * 显示系统消息
     */
    private void showGlobalSystemMessage(String message, Map<String, Object> extraData) {
        if (currentActivity != null) {
            // Same pattern as showToast, with a system-message prefix and a long duration.
            currentActivity.runOnUiThread(() -> Toast.makeText(currentActivity, "系统消息：" + message, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * 显示通知消息
     */
    private void showGlobalNotificationDialog(Map<String, Object> data) {
        // Only logs the notification, with a default title when the map has none. No dialog is
        // shown.
        String title = (String) data.get("title");
        Log.d("App", "全局消息弹窗 - 标题: " + (title == null ? "通知消息" : title)
                + ", 内容: " + (String) data.get("content"));
    }

    // ========== 辅助方法 ==========

    public static App getInstance() {
        // Returns null if called before Application.onCreate has run.
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * 判断隐私政策是否已同意
     */
    public boolean isPrivacyPolicyAgreed() {
        // Reads the same MyPrefs flag that the agree button in showPrivacyConsentDialog writes.
        // The default false means no consent.
        return getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .getBoolean(AppConstants.privacyAgreedKey, false);
    }

    public boolean isServiceInitialized() {
        return isServiceInitialized;
    }

    public boolean isGlobalMessageListenerInitialized() {
        return isGlobalMessageListenerInitialized;
    }

    public boolean isUserOnlineForegroundServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Scans running services for UserOnlineForegroundService by class name. On recent
            // Android versions the list covers only this app's own services, which is all this
            // check needs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (UserOnlineForegroundService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void ensureUserOnlineServiceRunning() {
        // 重新启动前台保活服务（如果用户已授权且服务不在运行）
        SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean authorized = prefs.getBoolean("foreground_service_authorized", false);
        // Restarts only when the user has authorized the foreground service in app_settings and it
        // is not already running.
        if (authorized && !isUserOnlineForegroundServiceRunning()) {
            Log.d("App", "用户已授权且服务未运行，重新启动前台服务");
            startUserOnlineForegroundService();
        }
    }
    /**
     * 设置展示用的蓝牙设备
     */
    public void setSelectedBluetoothDevice(android.bluetooth.BluetoothDevice device) {
        this.selectedBluetoothDevice = device;
        if (device != null) {
            Log.d("App", "设置展示设备: " + device.getAddress());
        }
    }

    public BluetoothDevice getSelectedBluetoothDevice() {
        return selectedBluetoothDevice;
    }

    /**
     * 设置控制通道设备
     */
    public void setControlBluetoothDevice(android.bluetooth.BluetoothDevice device) {
        this.controlBluetoothDevice = device;
        if (device != null) {
            Log.d("App", "设置控制通道设备: " + device.getAddress());
        }
    }

    public BluetoothDevice getControlBluetoothDevice() {
        return controlBluetoothDevice;
    }

    /**
     * 获取当前连接的设备：优先 GATT 连接的设备，其次控制通道设备、手动缓存设备、展示设备
     */
    public BluetoothDevice getConnectedDevice() {
        // Priority order: the live GATT device, then controlBluetoothDevice, then the manually
        // cached connectedDevice, then the display selection. Returns null only when all four are
        // absent.
        if (bleConnectionManager != null) {
            BluetoothGatt gatt = bleConnectionManager.gatt;
            if (gatt != null) {
                BluetoothDevice device = gatt.getDevice();
                if (device != null) {
                    return device;
                }
            }
        }
        if (controlBluetoothDevice != null) {
            return controlBluetoothDevice;
        }
        if (connectedDevice != null) {
            return connectedDevice;
        }
        return selectedBluetoothDevice;
    }

    public BleConnectionManager getBleConnectionManager() {
        return bleConnectionManager;
    }

    public void setItsid(String itsid) {
        this.itsid = itsid;
        // Persists only a non-empty id, with a synchronous commit. Passing null clears memory but
        // keeps the stored value, so the next getItsid loads the old id again.
        if (itsid != null && !itsid.isEmpty()) {
            getSharedPreferences("MyPrefs", MODE_PRIVATE)
                    .edit()
                    .putString("savedElementId", itsid)
                    .commit();
        }
        Log.w("App", "itsid 缓存已更新: " + itsid);
    }

    public String getItsid() {
        // Memory first. When it is empty, the stored value is loaded and cached, and it may still
        // be null, which is logged as logged-out.
        if (this.itsid != null && !this.itsid.isEmpty()) {
            return this.itsid;
        }
        
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String savedElementId = prefs.getString("savedElementId", null);
        this.itsid = savedElementId;
        
        if (savedElementId == null || savedElementId.isEmpty()) {
            Log.e("App", "itsid 为空，用户未登录");
        }
        
        return savedElementId;
    }
    
    public void clearItsid() {
        // Clears memory and the stored value together, unlike setItsid(null), so later reads
        // return null.
        this.itsid = null;
        getSharedPreferences("MyPrefs", MODE_PRIVATE)
                .edit()
                .remove("savedElementId")
                .commit();
        Log.d("App", "itsid 缓存已清除");
    }

    /**
     * Memory first, then app_prefs device_uid, then ANDROID_ID, then a random UUID. A newly
     * derived value is committed synchronously, so the same id is returned after a restart.
     */
    public String getAppDeviceId() {
        String id = deviceId;
        if (id == null || id.isEmpty()) {
            // 优先从 SharedPreferences 读取已保存的值，确保设备重启后不变
            SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            deviceId = prefs.getString("device_uid", null);
            if (deviceId == null || deviceId.isEmpty()) {
                // 使用 ANDROID_ID
                @SuppressLint("HardwareIds")
                String androidId = null;
                try {
                    androidId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    Log.e("App", "无法获取 ANDROID_ID: " + e.getMessage());
                }
                // 验证 ANDROID_ID 是否有效
                if (androidId != null && !androidId.isEmpty()
                        && !"9774d56d682e549c".equals(androidId)) { // 已知无效的 ANDROID_ID
                    // ANDROID_ID is accepted only when it is non-null, non-empty and not the
                    // single value the check rejects. Anything else falls back to a UUID.
                    deviceId = androidId;
                } else {
                    // 回退方案：使用 UUID
                    deviceId = java.util.UUID.randomUUID().toString();
                }
                // 写入 SharedPreferences 持久化
                prefs.edit().putString("device_uid", deviceId).commit();
                Log.d("App", "生成新 deviceId: " + deviceId);
            }
        }
        return deviceId;
    }

    public String getPhoneNumber() {
        // Reads phone_number from MyPrefs. getDeviceToken uses a non-empty value as the login
        // token.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String phoneNumber = prefs.getString("phone_number", null);
        
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Log.e("App", "手机号码为空，用户未登录");
        }
        
        return phoneNumber;
    }

    public VoiceCommandView getDraggableComponent() {
        return draggableComponent;
    }

    public void setWriteCharacteristic(BluetoothGattCharacteristic ch) {
        this.writeCharacteristic = ch;
    }

    /**
     * When bleConnectionManager is null, the cached characteristic is returned without the
     * readiness check.
     */
    public BluetoothGattCharacteristic getWriteCharacteristic() {
        // 写特征值生命周期必须和BLE连接/服务发现严格绑定：
        // 连接流中途断开或服务未就绪时，旧引用不得继续下发命令。
        if (writeCharacteristic == null) {
            return null;
        }
        // A missing GATT or a manager that is not ready clears the cache. A later write therefore
        // needs a fresh setWriteCharacteristic after reconnection and service discovery.
        if (bleConnectionManager != null
                && (bleConnectionManager.gatt == null || !bleConnectionManager.isReady())) {
            Log.w("App", "写特征值缓存已失效，当前BLE连接未就绪，清空缓存引用");
            writeCharacteristic = null;
            return null;
        }
        return writeCharacteristic;
    }

    public void setConnectedDevice(BluetoothDevice device) {
        this.connectedDevice = device;
        if (device != null) {
            Log.d("App", "手动缓存connectedDevice: " + device.getAddress());
        } else {
            Log.d("App", "清空connectedDevice");
        }
    }

    // 保存活动页面
    public void setCurrentActivity(Activity activity) {
        // Besides replacing currentActivity, it shows any stored kick-out notice and schedules a
        // WiFi check when coming from VideoActivity to MainActivity.
        Log.d("App", "设置当前Activity: " + (activity != null ? activity.getClass().getSimpleName() : "null") +
                          ", 之前: " + (currentActivity != null ? currentActivity.getClass().getSimpleName() : "null"));
        
        Activity previousActivity = currentActivity;
        currentActivity = activity;

        // 如果之前有待处理的踢下线，在新Activity就绪后弹出提示
        if (pendingKickReason != null && activity != null && !activity.isFinishing()) {
            // The stored reason is cleared before showing. If showKickedOutDialog still finds no
            // usable Activity, it stores the reason again for the next one.
            String reason = pendingKickReason;
            pendingKickReason = null;
            Log.d("App", "新Activity就绪，弹出待处理踢下线通知");
            showKickedOutDialog(reason);
        }

        // 从 VideoActivity 返回 MainActivity 时延迟检查 WiFi 状态
        if (previousActivity != null && previousActivity instanceof VideoActivity && activity != null
                && activity instanceof MainActivity) {
            // The check runs 500 ms later on the main looper instead of at once, giving the
            // returning MainActivity time before WiFi is restored.
            Log.d("App", "检测到从VideoActivity返回MainActivity，检查WiFi状态");
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> checkAndRestoreWifiIfNeeded((MainActivity) activity), 500L);
        }
    }

    /**
     * 若当前仍连接在设备热点上，则恢复原 WiFi
     */
    private void checkAndRestoreWifiIfNeeded(MainActivity activity) {
        // getSSID returns the name wrapped in quotes, so they are stripped first. For example
        // "\"LED_01\"" becomes LED_01, which starts with LED and triggers
        // restoreOriginalWifiAndReconnect. Other networks are only logged.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    String ssid = connectionInfo.getSSID();
                    if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    if (ssid != null && (ssid.startsWith("LED") || ssid.contains("192.168.96"))) {
                        Log.d("App", "检测到当前连接设备AP: " + ssid + "，准备恢复原WiFi");
                        activity.restoreOriginalWifiAndReconnect();
                    } else {
                        Log.d("App", "当前WiFi: " + ssid + "，无需恢复");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("App", "检查WiFi状态失败: " + e.getMessage());
        }
    }
    
    public void clearCurrentActivity() {
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public void setTargetActivity(String targetActivity) {
        this.targetActivity = targetActivity;
    }

    public void clearTargetActivity() {
        targetActivity = null;
    }

    public void addNewFileToActiveFragment(FileItem file) {
        // Skips the file when any existing entry has the same name or the same path. Otherwise it
        // puts the file at index 0, so the newest appears first, and reapplies the current filter.
        if (activeFileFragment != null && file != null) {
            // 检查文件是否已存在（防止重复添加）
            for (FileItem existingFile : activeFileFragment.fileList) {
                if (existingFile.name.equals(file.name) || existingFile.path.equals(file.path)) {
                    Log.d("FileFragment", "⚠️ 文件已存在，跳过添加: " + file.name + " (路径: " + file.path + ")");
                    return;
                }
            }
            activeFileFragment.fileList.add(0, file);
            activeFileFragment.applyFilter(activeFileFragment.currentFilter);
            if (activeFileFragment.getActivity() != null) {
                // The refresh runs as a task on the fragment's UI thread. Without a host Activity
                // only the list and filter change.
                activeFileFragment.getActivity().runOnUiThread(new TaskRunnable(activeFileFragment, 5));
            }
            activeFileFragment.updateEmptyState();
            Log.d("FileFragment", "✅ 新文件已添加到列表: " + file.name + "，当前文件总数: "
                    + activeFileFragment.fileList.size());
        }
    }

    public void setActiveFileFragment(FileFragment fragment) {
        this.activeFileFragment = fragment;
    }

    public FileFragment getActiveFileFragment() {
        return activeFileFragment;
    }

    public void setActiveBleAudioFragment(BleAudioFragment fragment) {
        this.activeBleAudioFragment = fragment;
    }

    public BleAudioFragment getActiveBleAudioFragment() {
        return activeBleAudioFragment;
    }

    public void setActiveVideoFragment(VlcVideoFragment fragment) {
        this.activeVideoFragment = fragment;
    }

    public VlcVideoFragment getActiveVideoFragment() {
        return activeVideoFragment;
    }

    /**
     * 处理接收到的 Opus 音频数据：解码后写入本地 WAV 文件并更新音频页统计。
     */
    public void processAudioData(byte[] audioData) {
        // Decodes one Opus frame into PCM, doubles its volume, appends it to the fragment's WAV
        // writer and updates counters. It does nothing unless a BLE audio fragment is active,
        // decoding is on, and both decoder and writer exist.
        Log.d("App_DEBUG", "processAudioData被调用: activeBleAudioFragment=" + activeBleAudioFragment +
                ", audioData长度=" + (audioData == null ? "null" : audioData.length));

        if (activeBleAudioFragment != null && audioData != null) {
            Log.d("App_DEBUG", "准备调用BLEAudioFragment.decodeOpusAudioData");
            BleAudioFragment fragment = activeBleAudioFragment;
            // 收到数据后取消超时检测
            if (fragment.isDecoding && audioData.length > 0) {
                fragment.hasReceivedAudio = true;
                fragment.timeoutHandler.removeCallbacks(fragment.timeoutRunnable);
            }
            Log.e("BLEAudioFragment_诊断", "decodeOpusAudioData被调用: isDecoding=" + fragment.isDecoding
                    + ", opusDecoder=" + fragment.opusDecoder + ", wavFileWriter=" + fragment.wavWriter
                    + ", opusData长度=" + audioData.length);
            if (fragment.isDecoding && fragment.opusDecoder != null && fragment.wavWriter != null) {
                // Packets of two bytes or fewer are rejected before decoding. The log below reads
                // the first two bytes, which needs at least that length.
                if (audioData.length <= 2) {
                    Log.e("BLEAudioFragment_诊断", "无效的Opus数据: " + "长度=" + audioData.length);
                } else {
                    try {
                        Log.e("BLEAudioFragment_诊断", "接收Opus数据: 长度=" + audioData.length + " bytes, 前2字节="
                                + String.format("%02X%02X", audioData[0] & 0xff, audioData[1] & 0xff));
                        Log.e("BLEAudioFragment_诊断", "准备调用opusDecoder.decodeFrame()...");
                        short[] pcm = fragment.opusDecoder.decode(audioData);
                        if (pcm != null && pcm.length > 0) {
                            Log.e("BLEAudioFragment_诊断", "解码成功！得到PCM数据: " + pcm.length + "个样本");
                            // 音量放大 2 倍并限幅到 16 位范围
                            for (int i = 0; i < pcm.length; i++) {
                                float amplified = pcm[i] * 2.0F;
                                if (amplified > 32767.0F) {
                                    amplified = 32767.0F;
                                } else if (amplified < -32768.0F) {
                                    amplified = -32768.0F;
                                }
                                pcm[i] = (short) (int) amplified;
                            }
                            // Writes the amplified samples. A false result is only logged and does
                            // not stop the counters from updating.
                            boolean written = fragment.wavWriter.writeSamples(pcm);
                            Log.e("BLEAudioFragment_诊断", "写入WAV文件: " + (written ? "成功" : "失败"));
                            // Counts 160-sample frames. 320 samples give 2 frames; 100 samples
                            // give 0, so the samples are written but the stats and totals are not
                            // updated.
                            int frames = pcm.length / 160;
                            if (frames > 0) {
                                fragment.decodedFrames += frames;
                                fragment.totalDecodedSamples += pcm.length;
                                fragment.updateStatusText();
                                Log.e("BLEAudioFragment_诊断", "成功解码帧: " + frames + "帧, 累计: "
                                        + fragment.decodedFrames + "帧, 总样本数: " + fragment.totalDecodedSamples);
                            } else {
                                Log.e("BLEAudioFragment_诊断", "解码数据样本数异常: " + pcm.length);
                            }
                        } else {
                            Log.e("BLEAudioFragment_诊断", "解码失败！返回null或空数据");
                        }
                    } catch (Exception e) {
                        Log.e("BLEAudioFragment_诊断", "解码Opus数据异常: " + e.getMessage(), e);
                    }
                }
            } else {
                Log.e("BLEAudioFragment_诊断", "decodeOpusAudioData: 条件不满足，返回！isDecoding=" + fragment.isDecoding);
            }
        } else {
            Log.d("App_DEBUG", "条件不满足，不调用decodeOpusAudioData");
        }
    }

    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setSpeechRecognitionService(SpeechRecognitionService service) {
        this.speechRecognitionService = service;

    }

    public SpeechRecognitionService getSpeechRecognitionService() {
        return speechRecognitionService;
    }

    /**
     * 释放语音识别资源
     * 在应用退出时调用
     */
    public void releaseSpeechRecognition() {
        // Tears down the voice component in order: tell the wake service to stop recognition,
        // unregister the broadcast receiver, mark the component released, shut down TTS, release
        // the media player, and drop pending handler messages.
        if (draggableComponent != null) {
            // 通知语音唤醒前台服务停止识别
            Context context = draggableComponent.context;
            if (context != null) {
                Intent intent = new Intent(context, VoiceWakeForegroundService.class);
                intent.setAction("com.pelverex.ai.action.voice.STOP_RECOGNITION");
                VoiceWakeForegroundService.startForegroundServiceSafely(context, intent);
            }

            // 注销语音事件广播
            if (draggableComponent.receiverRegistered) {
                // The unregister is wrapped in a try, and the registered flag is cleared
                // afterwards, so a later call does not try to unregister the same receiver again.
                Context receiverContext = draggableComponent.context;
                if (receiverContext != null) {
                    try {
                        receiverContext.unregisterReceiver(draggableComponent.voiceEventReceiver);
                    } catch (Exception e) {
                        Log.e("DraggableComponent", "注销语音事件广播失败: " + e.getMessage());
                    }
                    draggableComponent.receiverRegistered = false;
                }
            }
            // Set before TTS and playback are torn down. The remaining steps run regardless of the
            // flag's earlier value.
            draggableComponent.released = true;

            // 销毁 TTS 资源
            if (draggableComponent.tts != null) {
                // Speech is stopped, the pending utterance and progress listener are dropped, then
                // the engine is shut down and released, so no callback arrives after release.
                draggableComponent.stopVoiceOutput();
                draggableComponent.pendingUtterance = null;
                draggableComponent.tts.setOnUtteranceProgressListener(null);
                draggableComponent.tts.stop();
                draggableComponent.tts.shutdown();
                draggableComponent.tts = null;
                draggableComponent.ttsReady = false;
            }

            // 停止MediaPlayer
            MediaPlayer mediaPlayer = draggableComponent.mediaPlayer;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    // 忽略异常
                }
                try {
                    // Errors from stop or release are ignored, and the reference is cleared either
                    // way.
                    mediaPlayer.release();
                } catch (Exception e) {
                    // 忽略异常
                }
                draggableComponent.mediaPlayer = null;
            }

            // 清理Handler回调
            if (draggableComponent.mainHandler != null) {
                // Passing null removes every callback and message on that handler.
                draggableComponent.mainHandler.removeCallbacksAndMessages(null);
            }

            Log.d("App", "语音识别资源已释放");
        }
    }

    /**
     * 获取WebSocket使用的deviceToken
     * 优先级：1. 内存缓存 2. 手机号 3. SharedPreferences持久化 4. UUID（临时生成）
     *
     * @return deviceToken字符串
     */
    public String getDeviceToken() {
        // 1. 优先从内存缓存获取
        if (deviceToken != null && !deviceToken.isEmpty()) {
            // A non-empty cached token wins. After refreshDeviceToken clears it, the phone number
            // is checked before the stored token, so a login's phone number replaces an older
            // stored value.
            return deviceToken;
        }


        // 2. 其次从手机号获取
        String phoneNumber = getPhoneNumber();
        // Example: with phone_number stored, the token becomes that number and nothing is written
        // to app_prefs. Without it, the stored device_token is used, or a new UUID is generated.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            deviceToken = phoneNumber;
            Log.d("app", "使用手机号作为 deviceToken: " + deviceToken);
            return deviceToken;
        }

        // 3. 最后使用UUID作为临时标识，并持久化到 SharedPreferences
        SharedPreferences prefs = getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE);
        deviceToken = prefs.getString("device_token", null);
        if (deviceToken == null || deviceToken.isEmpty()) {
            // The temporary UUID is saved with apply, so the same temporary token survives a
            // restart until a phone number exists.
            deviceToken = java.util.UUID.randomUUID().toString();
            Log.d("app", "生成临时 deviceToken: " + deviceToken);
            // 持久化，保证重启 App 后 token 一致
            prefs.edit().putString("device_token", deviceToken).apply();
        }
        return deviceToken;
    }

    /**
     * 手动设置 deviceToken
     * 同时更新内存缓存和 SharedPreferences 持久化
     *
     * @param token deviceToken值
     */
    public void setDeviceToken(String token) {
        // Stores the token in memory and in app_prefs. A null token removes the stored key,
        // because SharedPreferences treats a null string as removal.
        this.deviceToken = token;
        // 持久化保存
        getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
            .edit()
            .putString("device_token", token)
            .apply();
        Log.w("app", "设置 deviceToken: " + token);
    }

    /**
     * 刷新 deviceToken 为当前最优值
     * 仅清除 UUID 格式的临时缓存，然后重新计算
     */
    public void refreshDeviceToken() {
        // Clears the cached token and removes a stored token only when it contains a hyphen. For
        // example, a stored UUID is removed and a phone number becomes the token, while a stored
        // hyphen-free token is kept.
        String oldToken = this.deviceToken;
        // 清除内存缓存，强制重新计算
        this.deviceToken = null;
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        String cached = prefs.getString("device_token", "");
        if (cached != null && !cached.isEmpty() && cached.contains("-")) {
            // 只清除是UUID格式的缓存，不清除已是手机号格式的缓存
            prefs.edit().remove("device_token").apply();
            Log.d("App", "清除旧的临时 deviceToken (UUID): " + cached);
        }
        // 重新计算（getDeviceToken 会优先读手机号）
        getDeviceToken();
        Log.d("App", "deviceToken 刷新完成: 旧=" + oldToken + " → 新=" + deviceToken);
    }

    /**
     * 处理被踢下线：清理本地缓存，显示对话框提示用户
     */
    public void handleKickedOut(String reason) {
        // Local identity, AI caches and profile data are cleared before the dialog appears, so any
        // screen the dialog leads to already sees a logged-out state.
        Log.w("App", "账号被踢下线: " + reason);

        // 1. 清理 itsid 内存缓存和持久化
        clearItsid();

        // 2. 清理 AI 相关缓存
        clearAiCache();

        // 3. 清理用户信息（昵称、手机号、头像、登录状态）
        clearUserInfo();

        // 4. 弹出对话框提示用户
        showKickedOutDialog(reason);
    }

    /**
     * 踢下线提示对话框
     */
    private void showKickedOutDialog(String reason) {
        // 优先使用已 resumed 的 Activity
        // 如果 resumedActivity 不可用，fallback 到 currentActivity
        Activity activity = resumedActivity;
        // Prefers the resumed Activity and falls back to the current one.
        if (activity == null) {
            activity = currentActivity;
        }
        Log.d("App", "showKickedOutDialog: resumedActivity=" + (resumedActivity != null ? resumedActivity.getClass().getSimpleName() : "null")
                + ", currentActivity=" + (currentActivity != null ? currentActivity.getClass().getSimpleName() : "null"));
        // When no usable Activity exists, or it is finishing, the reason is stored and
        // setCurrentActivity shows it once the next Activity arrives.
        if (activity == null || activity.isFinishing()) {
            // 没有可用的 Activity，保存原因，等待下一个 Activity 就绪后再弹出
            pendingKickReason = reason;
            Log.w("App", "当前无前台Activity，暂存踢下线原因: " + reason);
            return;
        }
        Activity target = activity;
        // Posted to the target Activity's UI thread, so handleKickedOut can be called from a
        // socket thread.
        target.runOnUiThread(() -> showKickedOutDialogBuilder(target, reason));
    }

    public static void showKickedOutDialogBuilder(Activity activity, String reason) {
        // Cannot be dismissed by back or an outside touch. Re-login opens LoginActivity with
        // NEW_TASK and CLEAR_TASK so the old back stack is dropped, while cancel ends every
        // Activity of the task.
        new android.app.AlertDialog.Builder(activity)
                .setTitle("账号下线通知")
                .setMessage(reason)
                .setCancelable(false) // 禁止点击外部或按返回键关闭
                .setPositiveButton("重新登录", (dialogInterface, which) -> {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                })
                .setNegativeButton("取消", (dialogInterface, which) -> activity.finishAffinity())
                .show();
    }

    /**
     * 显示隐私政策和用户服务协议同意对话框
     */
    public void showPrivacyConsentDialog(Activity activity, Runnable onAgreed, Runnable onDeclined) {
        // Translucent full-width dialog anchored at the bottom, which cannot be cancelled. The
        // user must choose agree or disagree.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_privacy_consent, null);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 设置对话框宽度铺满并在底部显示
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(android.view.Gravity.BOTTOM);
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // 设置隐私政策点击事件
        TextView tvPrivacyPolicy = dialogView.findViewById(R.id.tv_privacy_policy);
        // Opens the bundled privacy policy page from the app assets. The dialog stays open behind
        // it.
        tvPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(activity, AgreementActivity.class);
            intent.putExtra("extra_agreement_title", "隐私政策");
            intent.putExtra("extra_agreement_url", "file:///android_asset/agreement/privacy_policy.html");
            activity.startActivity(intent);
        });

        // 设置用户服务协议点击事件
        TextView tvServiceAgreement = dialogView.findViewById(R.id.tv_service_agreement);
        tvServiceAgreement.setOnClickListener(v -> {
            Intent intent = new Intent(activity, AgreementActivity.class);
            intent.putExtra("extra_agreement_title", "用户服务协议");
            intent.putExtra("extra_agreement_url", "file:///android_asset/agreement/service_agreement.html");
            activity.startActivity(intent);
        });

        // 设置同意按钮点击事件
        Button btnAgree = dialogView.findViewById(R.id.btn_agree);
        btnAgree.setOnClickListener(v -> {
            // The flag is written before onAgreed runs. apply updates the in-memory preferences at
            // once, so isPrivacyPolicyAgreed already returns true inside the callback.
            getSharedPreferences("MyPrefs", MODE_PRIVATE).edit()
                    .putBoolean(AppConstants.privacyAgreedKey, true).apply();
            Log.d("App", "用户已同意隐私政策");
            dialog.dismiss();
            if (onAgreed != null) {
                onAgreed.run();
            }
        });

        // 设置不同意按钮点击事件
        TextView tvDisagree = dialogView.findViewById(R.id.tv_disagree);
        // Declining only dismisses the dialog and runs the callback. The flag is left unset, so
        // isPrivacyPolicyAgreed stays false.
        tvDisagree.setOnClickListener(v -> {
            Log.d("App", "用户拒绝隐私政策");
            dialog.dismiss();
            if (onDeclined != null) {
                onDeclined.run();
            }
        });

        dialog.show();
    }

    /**
     * 清除用户信息
     * 在退出登录或被踢下线时调用
     */
    private void clearUserInfo() {
        // 清除登录时保存的基础用户信息
        getSharedPreferences("MyPrefs", MODE_PRIVATE)
                .edit()
                .remove("userName")
                .remove("userPhone")
                .remove("userAvatar")
                .commit();

        // 清除个人中心资料
        getSharedPreferences("user_prefs", MODE_PRIVATE)
                .edit()
                .remove("user_name")
                .remove("user_phone")
                .remove("user_avatar")
                .putBoolean("is_logged_in", false)
                .commit();
        // 同步清除 ProfileSync 层持久化的资料
        ProfileSync.clearProfile(this);
        // 重置角标缓存
        BadgeManager.badgeCount = 0;
        // Both badge fields are reset before a BackgroundTask is posted to the badge handler, so
        // that task sees the cleared values.
        BadgeManager.lastFetchTime = 0L;
        BadgeManager.mainHandler.post(new BackgroundTask(11));

        // 重置推送别名，防止其他用户收到本用户的推送
        PushAliasManager.clear(this);

        Log.d("App", "用户信息已清除");
    }

    /**
     * 获取AI耳机设备管理器实例
     */
    public AiEarphoneDeviceManager getAiEarphoneDeviceManager() {
        return aiEarphoneDeviceManager;
    }

    public void setAiEarphoneDeviceManager(AiEarphoneDeviceManager manager) {
        this.aiEarphoneDeviceManager = manager;
    }

    public boolean isAiEarphoneAudioReady() {
        return aiEarphoneAudioReady;
    }

    public String getAiEarphoneName() {
        return aiEarphoneName;
    }

    public String getAiEarphoneMac() {
        return aiEarphoneMac;
    }

    public void setAiEarphoneAudioReady(boolean ready, String name, String mac) {
        // All three fields are written together, so name and MAC describe the device whose
        // readiness was reported.
        this.aiEarphoneAudioReady = ready;
        this.aiEarphoneName = name;
        this.aiEarphoneMac = mac;
        Log.d("App", "AI耳机音频就绪状态: ready=" + ready + ", name=" + name + ", mac=" + mac);
    }

    public void clearAiEarphoneState() {
        // Resets readiness and identity together. A later check sees not-ready with no device name
        // or MAC.
        this.aiEarphoneAudioReady = false;
        this.aiEarphoneName = null;
        this.aiEarphoneMac = null;
    }

    public boolean isAudioNotReadyWarned() {
        return audioNotReadyWarned;
    }

    public void setAudioNotReadyWarned(boolean warned) {
        this.audioNotReadyWarned = warned;
    }
    
    /**
     * 获取带屏耳机设备管理器实例
     */
    public ScreenEarphoneManager getScreenEarphoneDeviceManager() {
        return screenEarphoneDeviceManager;
    }
    
    public void setScreenEarphoneDeviceManager(ScreenEarphoneManager manager) {
        this.screenEarphoneDeviceManager = manager;
    }
    
    /**
     * 设置带屏耳机信息
     */
    public void setScreenEarphoneInfo(String clientId, String mac) {
        // Client id and BLE MAC are set together. The classic MAC has its own setter.
        this.screenEarphoneClientId = clientId;
        this.screenEarphoneMac = mac;
        Log.d("App", "带屏耳机信息: clientid=" + clientId + ", mac=" + mac);
    }
    
    public String getScreenEarphoneClientId() {
        return screenEarphoneClientId;
    }
    
    public String getScreenEarphoneMac() {
        return screenEarphoneMac;
    }
    
    public void setScreenEarphoneClassicMac(String classicMac) {
        this.screenEarphoneClassicMac = classicMac;
        Log.w("App", "带屏耳机经典MAC: " + classicMac);
    }
    
    public String getScreenEarphoneClassicMac() {
        return screenEarphoneClassicMac;
    }
    
    public void clearScreenEarphoneState() {
        // Clears all three screen-earphone identifiers at once.
        this.screenEarphoneClientId = null;
        this.screenEarphoneMac = null;
        this.screenEarphoneClassicMac = null;
    }

    /**
     * 获取系统蓝牙管理器（首次调用时创建）
     */
    public synchronized BluetoothScoManager getSystemBluetoothManager() {
        // Created on the first call under the App lock, so concurrent callers share one manager.
        if (systemBluetoothManager == null) {
            systemBluetoothManager = new BluetoothScoManager(getApplicationContext());
            Log.d("App", "系统蓝牙管理器已初始化");
        }
        return systemBluetoothManager;
    }

    /**
     * 释放系统蓝牙管理器（应用退出时调用）
     */
    public synchronized void releaseSystemBluetoothManager() {
        if (systemBluetoothManager != null) {
            Log.d("App", "应用退出，断开系统蓝牙音频连接");
            // Disconnects before unregistering. The registered flag stops a second unregister from
            // running, and the field is then nulled so the next get builds a new manager.
            systemBluetoothManager.disconnectAudio();
            BluetoothScoManager manager = systemBluetoothManager;
            if (!manager.receiverRegistered) {
                Log.d("SystemBluetoothManager", "广播接收器未注册，跳过注销");
            } else {
                try {
                    manager.appContext.unregisterReceiver(manager.stateReceiver);
                    manager.receiverRegistered = false;
                    Log.d("SystemBluetoothManager", "蓝牙广播接收器已注销");
                } catch (Exception e) {
                    Log.e("SystemBluetoothManager", "注销广播接收器失败: " + e.getMessage());
                }
            }
            systemBluetoothManager = null;
        }
    }

    /**
     * 获取设备类型
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 设置设备类型
     */
    public void setDeviceType(String deviceType) {
        // Updates memory at once and saves with apply, so onCreate loads the same value on the
        // next start.
        this.deviceType = deviceType;
        // 保存到SharedPreferences
        SharedPreferences prefs = getSharedPreferences("device_prefs", android.content.Context.MODE_PRIVATE);
        prefs.edit().putString("DEVICE_TYPE", deviceType).apply();
    }

    /**
     * 获取录音设备管理器
     */
    public RecorderDeviceManager getRecorderDeviceManager() {
        return recorderDeviceManager;
    }

    /**
     * 设置录音设备管理器
     */
    public void setRecorderDeviceManager(RecorderDeviceManager manager) {
        this.recorderDeviceManager = manager;
    }

    /**
     * 获取尿分仪设备管理器
     */
    public UrineAnalyzerManager getUrineAnalyzerManager() {
        return urineAnalyzerManager;
    }

    /**
     * 设置尿分仪设备管理器
     */
    public void setUrineAnalyzerManager(UrineAnalyzerManager manager) {
        this.urineAnalyzerManager = manager;
    }

    /**
     * 获取眼部按摩仪设备管理器
     */
    public EyeMassagerCommander getEyeMassagerDeviceManager() {
        return eyeMassagerDeviceManager;
    }

    /**
     * 设置眼部按摩仪设备管理器
     */
    public void setEyeMassagerDeviceManager(EyeMassagerCommander manager) {
        this.eyeMassagerDeviceManager = manager;
    }

    /**
     * 获取加湿器设备管理器
     */
    public HumidifierGattHandler getHumidifierDeviceManager() {
        return humidifierDeviceManager;
    }

    /**
     * 设置加湿器设备管理器
     */
    public void setHumidifierDeviceManager(HumidifierGattHandler manager) {
        this.humidifierDeviceManager = manager;
    }

    public void setEquipmentKind(int equipmentKind) {
        this.equipmentKind = equipmentKind;
    }

    public int getEquipmentKind() {
        return equipmentKind;
    }

    public DeviceCallback getPhotoCompleteCallback() {
        return photoCompleteCallback;
    }

    public void setPhotoCompleteCallback(DeviceCallback callback) {
        this.photoCompleteCallback = callback;
        Log.d("App", "拍照完成回调监听器已设置");
    }

    /**
     * 设置待处理的图像识别结果
     */
    public void setPendingImageRecognitionResult(String path, String name, String prompt) {
        // Overwrites any result that has not yet been consumed. Only the latest capture is kept.
        this.pendingImageRecognitionPath = path;
        this.pendingImageRecognitionName = name;
        this.pendingImageRecognitionPrompt = prompt;
        Log.d("App", "设置待处理图像识别结果: path=" + path + ", name=" + name);
    }

    /**
     * 取出并清空待处理的图像识别结果，返回 {路径, 名称, 提示词}；无结果时返回 null
     */
    public String[] consumePendingImageRecognitionResult() {
        // Returns path, name and prompt and clears all three, so a second call returns null.
        // Example: after set("/a.jpg","a",null), the first consume returns {"/a.jpg","a",null} and
        // the next returns null.
        if (pendingImageRecognitionPath != null && pendingImageRecognitionName != null) {
            String[] result = {pendingImageRecognitionPath, pendingImageRecognitionName, pendingImageRecognitionPrompt};
            pendingImageRecognitionPath = null;
            pendingImageRecognitionName = null;
            pendingImageRecognitionPrompt = null;
            Log.d("App", "消费待处理图像识别结果: path=" + result[0] + ", name=" + result[1]);
            return result;
        }
        return null;
    }

    /**
     * 清除 AI 建议缓存
     */
    public void clearAiCache() {
        // Empties every per-key map and resets the mirrors and the key to the default. The
        // listener is kept; clearAiAdviceListener drops it.
        aiAdviceContentCache.clear();
        aiAdviceLoadingCache.clear();
        aiAdviceFailureMessageCache.clear();
        aiAdviceContent = "";
        aiAdviceLoading = false;
        currentAiAdviceKey = DEFAULT_AI_ADVICE_KEY;
        currentAiAdviceReportJson = null;
        currentAiAdviceTrendJson = null;
        Log.d("App", "AI 诊断缓存已清除");
    }

    public void clearAiAdviceListener() {
        aiAdviceListener = null;
    }

    public void setAiAdviceListener(RoomCallback2 listener) {
        this.aiAdviceListener = listener;
    }

    public void setAiAdviceContent(String content) {
        setAiAdviceContentForKey(currentAiAdviceKey, content);
    }

    public void setAiAdviceContentForKey(String key, String content) {
        // Caches the content, marks the key not loading and removes its failure text. The mirror
        // fields and the UI change only when the key is current. Example: with current key
        // "report_1", setting content for "trend_2" only fills the cache.
        String targetKey = (key == null || key.trim().isEmpty()) ? DEFAULT_AI_ADVICE_KEY : key;
        aiAdviceContentCache.put(targetKey, content);
        aiAdviceLoadingCache.put(targetKey, false);
        aiAdviceFailureMessageCache.remove(targetKey);

        if (targetKey.equals(currentAiAdviceKey)) {
            aiAdviceContent = content;
            aiAdviceLoading = false;
        }
        if (targetKey.equals(currentAiAdviceKey) && aiAdviceListener != null) {
            AiDiagnosisActivity activity = (AiDiagnosisActivity) aiAdviceListener;
            // Passes the content to AiDiagnosisActivity through ActivityTextTask on its UI thread.
            activity.runOnUiThread(new ActivityTextTask(activity, content, 1));
        }
    }

    public void notifyAiAdviceFailedForKey(String key, String message) {
        String targetKey = (key == null || key.trim().isEmpty()) ? DEFAULT_AI_ADVICE_KEY : key;
        // A null or empty message keeps any earlier failure text for the key rather than clearing
        // it.
        if (message != null && !message.isEmpty()) {
            aiAdviceFailureMessageCache.put(targetKey, message);
        }
        aiAdviceLoadingCache.put(targetKey, false);
        if (targetKey.equals(currentAiAdviceKey)) {
            aiAdviceLoading = false;
        }
        if (targetKey.equals(currentAiAdviceKey) && aiAdviceListener != null) {
            AiDiagnosisActivity activity = (AiDiagnosisActivity) aiAdviceListener;
            // Reads the failure for the current key, which equals targetKey here. It may be null
            // when no message was ever stored.
            String failureMessage = App.getInstance().getAiAdviceFailureMessage();
            activity.runOnUiThread(new ActivityTextTask(activity, failureMessage, 0));
        }
    }

    public void notifyAiAdviceNetworkFailedForKey(String key, String message) {
        notifyAiAdviceFailedForKey(key, message);
    }

    public void notifyAiAdviceFailed() {
        notifyAiAdviceFailedForKey(currentAiAdviceKey);
    }

    public void notifyAiAdviceFailedForKey(String key) {
        // Ends loading without storing a new message, so the UI shows whatever failure text is
        // already cached for the key.
        String targetKey = (key == null || key.trim().isEmpty()) ? DEFAULT_AI_ADVICE_KEY : key;
        aiAdviceLoadingCache.put(targetKey, false);
        if (targetKey.equals(currentAiAdviceKey)) {
            aiAdviceLoading = false;
        }
        if (targetKey.equals(currentAiAdviceKey) && aiAdviceListener != null) {
            AiDiagnosisActivity activity = (AiDiagnosisActivity) aiAdviceListener;
            String failureMessage = App.getInstance().getAiAdviceFailureMessage();
            activity.runOnUiThread(new ActivityTextTask(activity, failureMessage, 0));
        }
    }

    public void setAiAdviceLoading(boolean loading) {
        setAiAdviceLoadingForKey(currentAiAdviceKey, loading);
    }

    public void setAiAdviceLoadingForKey(String key, boolean loading) {
        String targetKey = (key == null || key.trim().isEmpty()) ? DEFAULT_AI_ADVICE_KEY : key;
        // Starting a load removes the key's old failure text, so a retry does not show the
        // previous error.
        aiAdviceLoadingCache.put(targetKey, loading);
        if (loading) {
            aiAdviceFailureMessageCache.remove(targetKey);
        }
        if (targetKey.equals(currentAiAdviceKey)) {
            aiAdviceLoading = loading;
        }
    }

    public String getAiAdviceFailureMessage() {
        // Looks up the current key only. It is null when no failure has been stored for that key.
        return aiAdviceFailureMessageCache.get(currentAiAdviceKey);
    }

    public String getAiAdvicePrecheckFailure() {
        return getAiAdviceFailureMessage();
    }

    public String getAiAdviceContent() {
        // The cache takes precedence. The mirror is used only when the current key has no cached
        // entry.
        String cached = aiAdviceContentCache.get(currentAiAdviceKey);
        return cached != null ? cached : aiAdviceContent;
    }

    public boolean isAiAdviceLoading() {
        // Same cache-first rule as getAiAdviceContent, using the loading mirror as the fallback.
        Boolean loading = aiAdviceLoadingCache.get(currentAiAdviceKey);
        return loading != null ? loading : aiAdviceLoading;
    }

    public synchronized void setBleFileTransferInProgress(boolean inProgress, String reason) {
        // The method lock keeps the three fields consistent among writers. Readers use the
        // separate volatile getters without the lock. A null or empty reason is stored as
        // "unspecified".
        bleFileTransferInProgress = inProgress;
        bleFileTransferStateChangedAtMs = System.currentTimeMillis();
        // 记录状态变化原因
        bleFileTransferStateReason = (reason == null || reason.isEmpty()) ? "unspecified" : reason;
        Log.d("App", "BLE文件传输状态: " + inProgress + ", reason=" + bleFileTransferStateReason);
    }

    public boolean isBleFileTransferInProgress() {
        return bleFileTransferInProgress;
    }

    public long getBleFileTransferStateChangedAtMs() {
        return bleFileTransferStateChangedAtMs;
    }

    /**
     * 返回最近一次 BLE 文件传输状态变化的原因标签。
     */
    public String getBleFileTransferStateReason() {
        return bleFileTransferStateReason;
    }

    /**
     * 标记 MainActivity 的前台 BLE 回调是否已注册。
     */
    public void setMainActivityBleCallbackRegistered(boolean registered) {
        // Only stores the flag. MainActivity decides when to set and clear it.
        mainActivityBleCallbackRegistered = registered;
    }

    /**
     * MainActivity 的前台 BLE 回调是否已注册。
     */
    public boolean isMainActivityBleCallbackRegistered() {
        return mainActivityBleCallbackRegistered;
    }

    /**
     * 标记下一次照片保存请求强制走 HTTP（一次性，消费后清零，窗口期过后自动失效）。
     */
    public synchronized void markVoicePhotoForceHttpOnce() {
        // Opens or restarts an 8-second window. A second mark pushes the deadline out from the new
        // call time.
        voicePhotoForceHttpDeadlineMs = System.currentTimeMillis() + VOICE_PHOTO_FORCE_HTTP_WINDOW_MS;
        Log.d("App", "语音拍照HTTP兜底标记已设置，过期时间=" + voicePhotoForceHttpDeadlineMs);
    }

    /**
     * 消费一次语音拍照强制 HTTP 兜底标记：
     * 窗口期内返回 true，否则返回 false；消费后必然清零。
     */
    public synchronized boolean consumeVoicePhotoForceHttpIfPending() {
        // Always zeroes the deadline, so a stale mark cannot apply to a later photo. At most one
        // caller per mark gets true.
        long now = System.currentTimeMillis();
        boolean pending = voicePhotoForceHttpDeadlineMs > now;
        if (pending) {
            Log.d("App", "语音拍照HTTP兜底标记已消费");
        }
        voicePhotoForceHttpDeadlineMs = 0L;
        return pending;
    }

    /**
     * 获取 WebSocket 管理器
     */
    public EnhancedWebSocketManager getEnhancedWebSocketManager() {
        return enhancedWebSocketManager;
    }

    /**
     * 获取封装后的 WebSocket 管理器（对外统一入口）
     */
    public EnhancedWebSocketManager getGlobalUserOnlineManager() {
        return enhancedWebSocketManager;
    }

    /**
     * 对外转发 WebSocket 消息（供服务层调用）
     */
    public void forwardWebSocketMessage(Map<String, Object> data) {
        // Public entry point for the service layer. It runs the same classification as the
        // internal listener path.
        forwardMessageToMessageManager(data);
    }

    /**
     * 处理直接房间邀请消息（type 为 room_invitation）
     */
    private void handleDirectRoomInvitation(Map<String, Object> data) {
        // Reads the fields from the top level of the message. Unlike the nested-data path, the
        // dialog is shown even when roomId or inviterId is missing.
        Log.d("App", "处理直接房间邀请消息: " + data);

        String roomId = (String) data.get("roomId");
        String inviterId = (String) data.get("inviterId");
        String roomType = (String) data.get("roomType");
        String roomTitle = (String) data.get("content");

        if (roomType == null) {
            roomType = "simultaneous";
        }

        if (roomTitle == null) {
            roomTitle = getDefaultInvitationContent(roomType);
        }

        Log.d("App", "直接房间邀请详情: roomId=" + roomId + ", inviterId=" + inviterId + ", roomType=" + roomType);

        // 直接显示邀请弹窗
        if (currentActivity != null) {
            final String finalRoomId = roomId;
            final String finalInviterId = inviterId;
            final String finalRoomTitle = roomTitle;
            final String finalRoomType = roomType;

            currentActivity.runOnUiThread(() -> showGlobalInvitationDialog(finalRoomId, finalInviterId, finalRoomTitle, finalRoomType));
        } else {
            Log.e("App", "当前没有活动的Activity，无法显示直接房间邀请弹窗");
        }
    }

    /**
     * 全局处理WebSocket消息（仅用于全局弹窗）
     */
    private void handleGlobalMessage(Map<String, Object> data) {
        // Handles only message-type notifications. An invitation in the nested data opens the
        // invitation dialog, and any other notification is only logged through
        // showGlobalNotificationDialog.
        String type = (String) data.get("type");
        Object messageData = data.get("data");

        Log.d("App", "全局处理消息，类型: " + type);

        // 处理普通消息类型的系统通知
        if ("message".equals(type) && messageData instanceof Map) {
            Map<String, Object> innerData = (Map<String, Object>) messageData;
            String messageType = (String) innerData.get("type");
            String content = (String) innerData.get("content");
            Object messageInnerData = innerData.get("data");

            Log.d("App", "消息数据类型: " + messageType + ", 内容: " + content);

            // 检查是否是通知类型的房间邀请消息
            if ("notification".equals(messageType) && messageInnerData instanceof Map) {
                Map<String, Object> notificationData = (Map<String, Object>) messageInnerData;
                String messageTypeCheck = (String) notificationData.get("messageType");

                Log.d("App", "检查消息类型: " + messageTypeCheck);

                if ("room_invitation".equals(messageTypeCheck)) {
                    // 检测到房间邀请消息，调用handleGlobalRoomInvitation显示全局弹窗
                    Log.d("App", "检测到房间邀请消息，调用全局弹窗");
                    handleGlobalRoomInvitation(notificationData, content);
                    return; // 房间邀请处理完成，直接返回
                }
            }

            // 处理其他类型的系统通知
            if ("notification".equals(messageType)) {
                Log.d("App", "显示全局通知消息弹窗");
                showGlobalNotificationDialog(innerData);
            }
        }
    }

    /**
     * 处理通知中的房间邀请，显示全局邀请弹窗
     */
    private void handleGlobalRoomInvitation(Map<String, Object> data, String content) {
        // The notification content is passed as the dialog title without the default-title
        // fallback that the other invitation paths apply.
        String roomId = (String) data.get("roomId");
        String inviterId = (String) data.get("inviterId");
        String roomType = (String) data.get("roomType");
        if (roomType == null) {
            roomType = "simultaneous";
        }
        Log.d("App", "收到房间邀请: roomId=" + roomId + ", inviterId=" + inviterId + ", roomType=" + roomType);
        if (currentActivity != null) {
            final String finalRoomType = roomType;
            currentActivity.runOnUiThread(() -> showGlobalInvitationDialog(roomId, inviterId, content, finalRoomType));
        } else {
            Log.e("App", "当前没有活动的Activity，无法显示弹窗");
        }
    }

    /**
     * Refreshes the token first, so a phone number saved at login replaces a temporary UUID. A
     * connected socket with a different token is reconnected; an idle socket is connected. The
     * foreground service is started last, and any exception is only logged.
     */
    public void startUserOnlineForegroundService() {
        try {
            refreshDeviceToken();
            // 检查 WebSocket token 是否与当前 deviceToken 一致，不一致则重连
            if (enhancedWebSocketManager != null) {
                String wsToken = enhancedWebSocketManager.deviceToken;
                String currentToken = getDeviceToken();
                if (enhancedWebSocketManager.connected.get()) {
                    // Reconnects only when the socket holds a token and it differs from the
                    // current one. A connected socket with a null token is left as is.
                    if (wsToken != null && !wsToken.equals(currentToken)) {
                        Log.d("App", "检测到 deviceToken 变更 (WS旧=" + wsToken + ", 新=" + currentToken + ")，重新连接 WebSocket");
                        enhancedWebSocketManager.reconnectWithToken(currentToken);
                    }
                } else if (!enhancedWebSocketManager.connecting.get()) {
                    // WS 未连接且未在连接中，用最新 token 连接
                    Log.d("App", "WebSocket 未连接，登录后使用新 token 连接: " + currentToken);
                    enhancedWebSocketManager.connect();
                }
            }
            Intent intent = new Intent(this, UserOnlineForegroundService.class);
            startForegroundService(intent);
            Log.d("App", "用户在线前台服务已启动");
        } catch (Exception e) {
            Log.e("App", "启动用户在线前台服务失败: " + e.getMessage());
        }
    }

    /**
     * 停止用户在线前台服务
     */
    public void stopUserOnlineForegroundService() {
        try {
            // Stops the service by explicit intent. Failures are logged and not rethrown.
            Intent intent = new Intent(this, UserOnlineForegroundService.class);
            stopService(intent);
            Log.d("App", "用户在线前台服务已停止");
        } catch (Exception e) {
            Log.e("App", "停止用户在线前台服务失败: " + e.getMessage());
        }
    }

    /**
     * 设置是否已完成WebSocket首次检查
     */
    public void setWebSocketFirstCheckCompleted(boolean completed) {
        this.isWebSocketFirstCheckCompleted = completed;
        Log.d("App", "WebSocket首次检查状态已设置: " + completed);
    }
    
    /**
     * 设置实时录像期间 WebSocket 断开弹窗抑制状态
     */
    public synchronized void setSuppressWebSocketDialogForRealtimeVideo(boolean suppress) {
        // The lock pairs with the synchronized getter, so readers see the latest value.
        this.suppressWebSocketDialogForRealtimeVideo = suppress;
        Log.d("App", "实时录像WebSocket弹窗抑制状态: " + suppress);
    }

    /**
     * 获取实时录像 WebSocket 断开弹窗抑制状态
     */
    public synchronized boolean shouldSuppressWebSocketDialog() {
        return suppressWebSocketDialogForRealtimeVideo;
    }
    
    /**
     * 是否已完成WebSocket首次检查
     */
    public boolean isWebSocketFirstCheckCompleted() {
        return isWebSocketFirstCheckCompleted;
    }

    /**
     * 更新WebSocket断开处理器的上下文（当有新Activity创建时调用）
     */
    public void updateWebSocketDisconnectHandlerContext() {
        if (webSocketDisconnectHandler != null && getCurrentActivity() != null) {
            // 处理器无状态，无需更新上下文
        }
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    /**
     * 获取当前AI建议的业务Key。
     */
    public String getCurrentAiAdviceKey() {
        return currentAiAdviceKey;
    }

    /**
     * 获取当前AI建议关联的诊断报告详情JSON。
     */
    public String getCurrentAiAdviceReportJson() {
        return currentAiAdviceReportJson;
    }

    /**
     * 设置当前AI建议关联的诊断报告详情JSON。
     */
    public void setCurrentAiAdviceReportJson(String reportJson) {
        this.currentAiAdviceReportJson = reportJson;
    }

    /**
     * 获取当前AI建议关联的趋势详情JSON。
     */
    public String getCurrentAiAdviceTrendJson() {
        return currentAiAdviceTrendJson;
    }

    /**
     * 设置当前AI建议关联的趋势详情JSON。
     */
    public void setCurrentAiAdviceTrendJson(String trendJson) {
        this.currentAiAdviceTrendJson = trendJson;
    }

    /**
     * 设置当前AI建议的业务Key，并同步该Key对应的内容与加载状态。
     */
    public void setCurrentAiAdviceKey(String key) {
        // Normalizes a null or blank key to the default, then reloads both mirrors from the
        // caches. A key with no cache entry yields empty content and not-loading.
        if (key == null || key.trim().isEmpty()) {
            key = DEFAULT_AI_ADVICE_KEY;
        }
        this.currentAiAdviceKey = key;
        String cachedContent = aiAdviceContentCache.get(currentAiAdviceKey);
        Boolean cachedLoading = aiAdviceLoadingCache.get(currentAiAdviceKey);
        aiAdviceContent = cachedContent != null ? cachedContent : "";
        aiAdviceLoading = cachedLoading != null && cachedLoading;
    }

    /**
     * 判断指定页面的AI建议是否已有本地缓存。
     */
    public boolean hasAiAdviceCache(String key) {
        // Uses the key exactly as given, without mapping it to the default. A null or blank key
        // finds no entry and returns false, and so does an entry holding empty text.
        return !TextUtils.isEmpty(aiAdviceContentCache.get(key));
    }

    public void setCurrentAiAdviceResult(String result) {
        // 以当前业务Key发布AI建议结果（含失败文案）
        setAiAdviceContent(result);
    }

    // ========== 供监听器 / Runnable 调用的静态入口 ==========

    public static Activity getCurrentActivity(App app) {
        return app.currentActivity;
    }

    public static Activity peekResumedActivity(App app) {
        return app.resumedActivity;
    }

    public static void setResumedActivity(App app, Activity activity) {
        app.resumedActivity = activity;
    }

    public static String peekPendingKickReason(App app) {
        return app.pendingKickReason;
    }

    public static void clearPendingKickReason(App app) {
        app.pendingKickReason = null;
    }

    public static EnhancedWebSocketManager peekEnhancedWebSocketManager(App app) {
        return app.enhancedWebSocketManager;
    }

    public static void postShowToast(App app, String message) {
        app.showToast(message);
    }

    public static void callShowToastMessage(App app, String message) {
        app.showToast(message);
    }

    public static void callShowKickedOutDialog(App app, String reason) {
        app.showKickedOutDialog(reason);
    }

    public static void callShowRejectInvitationDialog(App app, String responderId, String content) {
        app.showRejectInvitationDialog(responderId, content);
    }

    public static void callShowGlobalInvitationDialog(App app, String roomId, String inviterId, String roomTitle, String roomType) {
        app.showGlobalInvitationDialog(roomId, inviterId, roomTitle, roomType);
    }

    public static void callShowGlobalChatMessage(App app, String senderId, String content, long timestamp) {
        app.showGlobalChatMessage(senderId, content, timestamp);
    }

    /** 在界面线程上直接弹出聊天消息 Toast */
    public static void callShowGlobalChatToast(App app, String senderId, String content) {
        if (app.currentActivity != null) {
            Toast.makeText(app.currentActivity, "来自 " + senderId + " 的消息：" + content, Toast.LENGTH_LONG).show();
        }
    }

    public static void callShowGlobalSystemMessage(App app, String message, Map<String, Object> extraData) {
        app.showGlobalSystemMessage(message, extraData);
    }

    /** 在界面线程上直接弹出系统消息 Toast */
    public static void callShowGlobalSystemMessageToast(App app, String message) {
        if (app.currentActivity != null) {
            Toast.makeText(app.currentActivity, "系统消息：" + message, Toast.LENGTH_LONG).show();
        }
    }

    public static void callForwardMessageToMessageManager(App app, Map<String, Object> data) {
        app.forwardMessageToMessageManager(data);
    }

    public static void callCheckAndRestoreWifi(App app, Activity activity) {
        app.checkAndRestoreWifiIfNeeded((MainActivity) activity);
    }

    public static void callInitMelnovelSDK(App app) {
        app.initMelnovelSDK();
    }

    public static void callInitDraggableComponent(App app) {
        app.initDraggableComponent();
    }

    public static void callInitUserOnlineService(App app) {
        app.initUserOnlineService();
    }

    public static void callInitGlobalMessageListener(App app) {
        app.initGlobalMessageListener();
    }

    public static void callInitImageRecognitionBleHandler(App app) {
        app.initImageRecognitionBleHandler();
    }

    public static void callPreloadDeviceId(App app) {
        app.preloadDeviceId();
    }

    public static void touchUtilStaticField(App app) {
        app.touchUtilStaticField();
    }

    public static void runHeavyInit(App app) {
        app.runHeavyInit();
    }

    public static void runRemoteAiConfigInit(App app) {
        app.runRemoteAiConfigInit();
    }

    public static void callEnsurePushManagerInit(App app) {
        app.callEnsurePushManagerInit();
    }

    public static void onAcceptInvitationClicked(AlertDialog dialog, View v, App app, CallAudioManager callAudioManager, String roomType, String roomId, String inviterId) {
        app.onAcceptInvitationClicked(roomType, callAudioManager, dialog, roomId, inviterId, v);
    }

    public static void onRejectInvitationClicked(AlertDialog dialog, View v, App app, CallAudioManager callAudioManager, String roomId, String inviterId, String roomType) {
        app.onRejectInvitationClicked(callAudioManager, dialog, roomId, inviterId, roomType, v);
    }

    /**
     * 对方接受邀请后进入房间：已在对应界面则直接加入，否则跳转到对应界面。
     */
    public static void enterRoom(App app, String roomId, String responderId, String roomType) {
        Log.d("App", "对方已接受邀请，进入房间: roomId=" + roomId + ", responderId=" + responderId + ", roomType=" + roomType);
        Activity activity = app.currentActivity;
        if (("simultaneous".equals(roomType) && activity instanceof SimultaneousInterpretationActivity)
                || ("speak_double".equals(roomType) && activity instanceof SpeakDoubleActivity)) {
            app.joinRoomInCurrentActivity(roomId);
        } else if ("speak_double".equals(roomType)) {
            app.navigateToSpeakDouble(roomId);
        } else {
            app.navigateToSimultaneousInterpretation(roomId);
        }
    }

    /** 打开隐私政策页面（隐私同意弹窗中的链接） */
    public static void openPrivacyPolicy(Activity activity, View v) {
        Intent intent = new Intent(activity, AgreementActivity.class);
        intent.putExtra("extra_agreement_title", "隐私政策");
        intent.putExtra("extra_agreement_url", "file:///android_asset/agreement/privacy_policy.html");
        activity.startActivity(intent);
    }

    /** 打开用户服务协议页面（隐私同意弹窗中的链接） */
    public static void openServiceAgreement(Activity activity, View v) {
        Intent intent = new Intent(activity, AgreementActivity.class);
        intent.putExtra("extra_agreement_title", "用户服务协议");
        intent.putExtra("extra_agreement_url", "file:///android_asset/agreement/service_agreement.html");
        activity.startActivity(intent);
    }

    /** 隐私同意弹窗「同意」：记录同意标志后关闭弹窗并执行回调 */
    public static void onPrivacyAccepted(App app, Dialog dialog, Runnable onAgreed, View v) {
        app.getSharedPreferences("MyPrefs", MODE_PRIVATE).edit()
                .putBoolean(AppConstants.privacyAgreedKey, true).apply();
        Log.d("App", "用户已同意隐私政策");
        dialog.dismiss();
        if (onAgreed != null) {
            onAgreed.run();
        }
    }

    /** 隐私同意弹窗「不同意」：只关闭弹窗并执行回调，不写同意标志 */
    public static void handleDialogClick(Dialog dialog, Runnable onDeclined, View v) {
        Log.d("App", "用户拒绝隐私政策");
        dialog.dismiss();
        if (onDeclined != null) {
            onDeclined.run();
        }
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
