/*
 * Shows a full-screen landscape RTSP preview through LibVLC and keeps it running through network
 * drops, stalls and fragment lifecycle changes. onCreateView either adopts a player already built
 * by VideoPreparationManager or falls back to connectViaWifiAp; initializeVlc then builds a LibVLC
 * instance from configureLibVlcOptions, and playRtspVideo adds per-media options and starts
 * playback. Every new play, stop and teardown increments sessionId, so delayed runnables posted on
 * mainHandler with an older number fall behind the current one. The event listener, the health
 * runnable and the reconnect tasks share counters such as cachingMs, errorCount, stallCount,
 * reconnectAttempts and recoveryMode, and scheduleReconnect spaces retries with a capped backoff.
 * Teardown is split: onDestroyView detaches the view and the listener, and onDestroy stops and
 * releases the native objects.
 */
package app.audio.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelverex.ai.MainActivity;
import com.pelverex.ai.NetworkStateCallback;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.CallbackDispatcher;
import com.pelverex.ai.service.LiveStreamForegroundService;
import com.pelverex.ai.service.LiveStreamLogger;
import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.service.VideoPreparationManager;
import com.pelverex.ai.view.VlcHealthRunnable;

import app.callbacks.BackgroundTask;
import app.dispatch2.DispatchRunnable;
import app.reconnect.ReconnectTask;
import app.text.TextTruncator;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * 使用VLC直接播放RTSP视频流
 */
public class VlcVideoFragment extends Fragment {
    /**
     * Argument keys read in onCreateView. Either flag being true schedules the same delayed
     * auto-start, but only when the prepared player did not start.
     */
    private static final String PARAM_AUTO_ACTIVATE_PREVIEW = "AUTO_ACTIVATE_PREVIEW";
    private static final String PARAM_AUTO_START_VIDEO_PREVIEW = "AUTO_START_VIDEO_PREVIEW";
    private static final String TAG = "VLCVideoFragment";
    /**
     * Per-media option strings added in playRtspVideo. The prefixes ending in '=' are completed
     * there with cachingMs or a fixed number; the others are complete flags.
     */
    private static final String MEDIA_OPTION_RTSP_TCP = ":rtsp-tcp";  // 使用TCP传输
    private static final String MEDIA_OPTION_RTSP_FRAME_BUFFER = ":rtsp-frame-buffer-size=1000000";  // 增大帧缓冲区
    private static final String MEDIA_OPTION_RTSP_TIMEOUT = ":rtsp-timeout=60";  // 超时时间
    private static final String MEDIA_OPTION_RTSP_KEEPALIVE = ":rtsp-keepalive=true";  // 启用keepalive保持连接
    private static final String MEDIA_OPTION_NETWORK_CACHING = ":network-caching=";
    private static final String MEDIA_OPTION_LIVE_CACHING = ":live-caching=";
    private static final String MEDIA_OPTION_FILE_CACHING = ":file-caching=";
    private static final String MEDIA_OPTION_CLOCK_JITTER = ":clock-jitter=";
    private static final String MEDIA_OPTION_CLOCK_SYNCHRO = ":clock-synchro=";
    private static final String MEDIA_OPTION_NO_DROP_LATE = ":no-drop-late-frames";
    private static final String MEDIA_OPTION_NO_SKIP_FRAMES = ":no-skip-frames";
    private static final String MEDIA_OPTION_NO_SPU = ":no-spu";  // 禁用字幕
    private static final String MEDIA_OPTION_RTSP_KASENNA = ":rtsp-kasenna";
    /**
     * Upper bound checked in scheduleReconnect after the counter is incremented, so exactly eight
     * retries are posted before maxRetriesReached is set.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 8;
    /**
     * Delay before timeoutRunnable first runs after each play start or prepared start.
     */
    private static final long HEALTH_CHECK_INTERVAL_MS = 15000;
    /**
     * Delay before the ResumeTask that auto-starts the preview once the view exists.
     */
    private static final int TOGGLE_DELAY_MS = 500;
    /**
     * Minimum caching in milliseconds per device group. configureLibVlcOptions takes the larger of
     * one of these and cachingMs. playRtspVideo raises cachingMs to the matching value but never
     * lowers it.
     */
    private static final int CACHING_HUAWEI_DEVICE = 1000;
    private static final int CACHING_HONOR_DEVICE = 800;
    private static final int CACHING_VIVO_DEVICE = 1000;
    private static final int CACHING_HUAWEI = 700;
    private static final int CACHING_DEFAULT = 300;
    /**
     * Caching floor while recoveryMode is on. It outranks every device value, so a cachingMs of
     * 1000 becomes 1500.
     */
    private static final int CACHING_TIMESTAMP_RECOVERY = 1500;

    /**
     * Native player objects. They come either from initializeVlc or from VideoPreparationManager.
     * After release both references are set to null, and the null checks elsewhere then decide
     * whether a new instance is needed.
     */
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;
    public VLCVideoLayout videoLayout;
    public Button primaryButton;
    public Button secondaryButton;
    public View contentView;
    public Switch previewSwitch;
    public TextView statusText;
    /**
     * Last URL handed to playRtspVideo or taken from the prepared manager. It starts empty rather
     * than null, so scheduleReconnect and the prepared path can call isEmpty on it directly.
     */
    public String streamUrl = "";
    /**
     * True while the native objects are borrowed from VideoPreparationManager. In that state
     * rebuildPlayer refuses to run, initializeVlc skips creation, and onDestroy releases through
     * the manager instead of directly.
     */
    public boolean prepared = false;

    // 动态缓冲区大小
    public int cachingMs = 1000; // 初始缓冲1秒

    // 播放状态跟踪
    public long playStartTime = 0L;
    /**
     * Timing and attempt counters, reset at the start of each playRtspVideo call.
     */
    public long lastStartTime = 0L;
    public int playAttempts = 0;
    /**
     * Survives a call with fromFrozenRecovery true, so failures add up across recovery attempts.
     * stopVideo and onDestroy set it back to zero.
     */
    public int errorCount = 0;
    /**
     * Reset to false before each start so the buffering hint can be shown again for the new
     * stream.
     */
    public boolean waitingForBuffer = false;
    /**
     * Set by callers. While true, configureLibVlcOptions and playRtspVideo switch to software
     * decoding, zero clock jitter and at least CACHING_TIMESTAMP_RECOVERY caching. playRtspVideo
     * leaves it as it is; in this class stopVideo and onDestroy clear it.
     */
    public boolean recoveryMode = false;

    // 错误恢复与网络监控
    public int stallCount = 0;
    /**
     * Generation counter for delayed work. It is incremented in onCreateView, at each play start,
     * in stopVideo, in onDestroyView and in onDestroy.
     */
    public int sessionId = 0;
    /**
     * Set by stopVideo to mark a stop the user asked for.
     */
    public boolean stopRequested = false;
    /**
     * Number of retries already scheduled. It is the backoff exponent and is reset to zero by each
     * new playRtspVideo and by stopVideo.
     */
    public int reconnectAttempts = 0;
    public boolean maxRetriesReached = false;
    /**
     * Non-null while a WiFi callback registered through registerNetworkCallback is held. It also
     * serves as the guard against registering twice.
     */
    public NetworkStateCallback networkCallback;
    /**
     * Bound to the main looper, so every posted runnable, including the retry after an invalid
     * WiFi address, runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroyView and cleared in onCreateView; isViewAlive reads it.
     */
    public boolean viewDestroyed = false;
    /** The first video frame of the current play has been drawn. */
    public boolean firstFrameRendered = false;
    /** The player has been released. */
    public boolean released = false;
    /** How long the first-frame check waits, in ms. */
    public int firstFrameTimeoutMs = 3500;
    /** Output recoveries done for the current play after a first-frame timeout. */
    public int recoveryRound = 0;

    /**
     * A single instance, so removeCallbacks can always cancel the pending health check before a
     * new one is posted.
     */
    public final VlcHealthRunnable timeoutRunnable = new VlcHealthRunnable(this, 1);


    /**
     * Makes this fragment the app's active video page only while it is resumed; onPause clears the
     * registration again.
     */
    @Override
    public final void onResume() {
        super.onResume();

        App.getInstance().setActiveVideoFragment(this);
        Log.d(TAG, "视频Fragment已注册为当前活动页面");
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Clears the registration with null instead of comparing first, so the fragment that
        // paused last leaves no active page.
        App.getInstance().setActiveVideoFragment(null);
        Log.d(TAG, "视频Fragment已注销当前活动页面");
    }

    /**
     * Builds the view and picks one of two start paths. When PREPARED is set and the manager's
     * player is usable, that player is rebound to this layout and started at once. Any failure on
     * that path calls resetPreparedState and connectViaWifiAp. Otherwise the auto-start flags may
     * schedule a delayed start. initializeVlc then creates a fresh player unless the prepared one
     * is in use, the window goes landscape and immersive, and the switch and buttons get their
     * listeners.
     */
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "aaa onCreateView开始执行");
        viewDestroyed = false;
        // The handler outlives the view, so callbacks left from an earlier view of this same
        // fragment are dropped before new ones are posted.
        mainHandler.removeCallbacksAndMessages(null); // 清除上次遗留的延迟回调
        stallCount = 0;
        // Moves past any session number captured by those earlier callbacks.
        sessionId++;

        // 记录设备基本信息
        LiveStreamLogger logger = LiveStreamLogger.getInstance();
        Context context = requireContext();
        // The logger gets an application context before prepareLogFile runs.
        logger.context = context.getApplicationContext();
        logger.createLogFile();
        StringBuilder builder = new StringBuilder("\n========== 设备信息 ==========\n时间: ")
                .append(LiveStreamLogger.timestamp()).append("\n厂商: ").append(Build.MANUFACTURER)
                .append("\n品牌: ").append(Build.BRAND).append("\n型号: ").append(Build.MODEL)
                .append("\n设备: ").append(Build.DEVICE).append("\n产品: ").append(Build.PRODUCT)
                .append("\nAndroid版本: ").append(Build.VERSION.RELEASE).append(" (API ")
                .append(Build.VERSION.SDK_INT).append(")\nCPU架构: ");
        // SUPPORTED_ABIS is ordered by preference. Only the first entry is logged, and "unknown"
        // is used for a null or empty array.
        String[] abis = Build.SUPPORTED_ABIS;
        String deviceInfo = TextTruncator.appendAndBuild(builder, abis != null && abis.length > 0 ? abis[0] : "unknown",
                "\n==============================\n\n");
        // The device summary is handed, together with the logger, to the logger's executor instead
        // of being written on this thread.
        logger.executor.execute(new CallbackDispatcher(logger, 18, deviceInfo));
        LiveStreamLogger currentLogger = LiveStreamLogger.getInstance();
        // Queued only when the logger holds a context, which the assignment above normally
        // ensures.
        if (currentLogger.context != null) {
            currentLogger.executor.execute(new TaskDispatcher(currentLogger, 5));
        }
        LiveStreamLogger.getInstance().logLiveEvent("FRAGMENT_CREATE", "VLCVideoFragment onCreateView");

        // 加载视频预览界面布局
        View root = inflater.inflate(R.layout.fragment_video_vlc, container, false);
        Log.d(TAG, "aaa 布局文件加载完成");

        // 初始化UI组件
        previewSwitch = root.findViewById(R.id.switch_video_preview);
        videoLayout = root.findViewById(R.id.vlc_video_layout);
        primaryButton = root.findViewById(R.id.btn_test_toggle_secondary);
        secondaryButton = root.findViewById(R.id.btn_wifi_ip);
        contentView = root.findViewById(R.id.main);
        statusText = root.findViewById(R.id.tv_device_status);
        // Hides the status text until a start path shows the buffering hint.
        showStatus(null, false);

        // 设置关闭按钮
        ImageButton closeButton = root.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new ControlClickListener(this, 0));

        Log.d(TAG, "aaa UI控件初始化完成");

        Log.d(TAG, "aaa switchVideoPreview: " + (previewSwitch != null ? "非空" : "空"));
        Log.d(TAG, "aaa videoLayout: " + (videoLayout != null ? "非空" : "空"));

        // 检查是否由语音识别发起的自动视频预览
        boolean shouldAutoActivate = false;
        // Both flags default to false, so a fragment created without arguments takes the manual
        // path.
        Bundle args = getArguments();
        if (args != null && args.getBoolean(PARAM_AUTO_ACTIVATE_PREVIEW, false)) {
            shouldAutoActivate = true;
        }

        // 检查是否从录像按钮发起的自动视频预览
        boolean forceAutoStart = false;

        if (args != null && args.getBoolean(PARAM_AUTO_START_VIDEO_PREVIEW, false)) {

            forceAutoStart = true;
        }

        // 检查是否使用了预准备的视频播放器

        prepared = (args != null && args.getBoolean("PREPARED", false));

        // 预准备播放器是否已成功启动
        boolean preparedStarted = false;

        if (prepared) {

            Log.d(TAG, "检测到已准备好的视频预览，直接使用已初始化的播放器");
            // 从VideoPreparationManager获取已准备好的VLC实例
            VideoPreparationManager preManager = VideoPreparationManager.getInstance();
            // The PREPARED argument alone is not enough; the manager's own prepared flag must also
            // be set.
            if (!preManager.ready.get()) {
                // 防御性检查：如果PREPARED位但实例未真正就绪，回退到普通连接流程
                Log.e(TAG, "VideoPreparationManager未准备好，回退到正常流程");
                resetPreparedState("manager_not_prepared");
                connectViaWifiAp();
            } else {
                // The fragment shares these objects with the manager rather than owning them,
                // which is why resetPreparedState and onDestroy release them through the manager.
                this.libVlc = preManager.libVlc;
                this.mediaPlayer = preManager.mediaPlayer;
                this.streamUrl = preManager.mediaUrl;

                if (this.libVlc != null && this.mediaPlayer != null) {
                    Log.d(TAG, "使用已准备好的VLC播放器");

                    // 将Switch设为开启，设置期间暂时移除监听
                    if (previewSwitch != null) {
                        // The listener is removed while setChecked(true) runs, so turning the
                        // switch on here does not fire a start request. A listener is installed
                        // again right after.
                        previewSwitch.setOnCheckedChangeListener(null);
                        previewSwitch.setChecked(true);
                        previewSwitch.setOnCheckedChangeListener(new PreviewSwitchListener(this, 1));
                    }

                    // 重新绑定到当前的视频视图
                    try {
                        // Detaching first lets the player move onto this fragment's layout even if
                        // it is still attached somewhere else. A failure here is only logged,
                        // because the attachViews call below is the step that matters.
                        mediaPlayer.detachViews();
                    } catch (Exception e) {
                        Log.d(TAG, "重新绑定前解绑旧视图: " + e.getMessage());
                    }

                    try {
                        mediaPlayer.attachViews(videoLayout, null, false, false);
                        Log.d(TAG, "VLC播放器已绑定到视频视图");

                        // 绑定事件监听器
                        attachEventListener();

                        // 直接开始播放，不等待
                        if (!streamUrl.isEmpty()) {
                            // Reached only with a non-empty URL. The else branch drops the
                            // prepared objects and connects through the access point instead.
                            Log.d(TAG, "开始播放视频流（首次渲染）");
                            // 开启媒体播放兼容模式
                            setPlaybackCompatMode("vlc_prepared_play", true);
                            // 启动直播前台服务（WakeLock + WifiLock）
                            startLiveForegroundService();
                            // 华为设备：请求电池优化豁免
                            requestBatteryOptimizationExemption();
                            // 注册网络状态监控
                            registerNetworkCallback();
                            // 启动健康检查
                            mainHandler.removeCallbacks(timeoutRunnable);
                            // Any pending health check is cancelled first, so only one is queued
                            // at a time.
                            mainHandler.postDelayed(timeoutRunnable, HEALTH_CHECK_INTERVAL_MS);

                            // 重置缓冲提示，首次预览也展示“视频缓冲中”
                            waitingForBuffer = false;
                            // Setting waitingForBuffer to false first lets the buffering hint
                            // appear for the first preview as well.
                            showStatus("视频缓冲中...", true);

                            // 开始播放前先检查播放器状态
                            boolean isAlreadyPlaying;
                            // isPlaying can throw IllegalStateException when the native object is
                            // already gone. That case is treated as not playing, so play is still
                            // attempted.
                            try {
                                isAlreadyPlaying = mediaPlayer.isPlaying();
                            } catch (IllegalStateException e) {
                                Log.w(TAG, "获取播放状态时异常: " + e.getMessage());
                                // 获取失败, 继续尝试播放
                                isAlreadyPlaying = false;
                            }

                            // play is skipped when the prepared player is already running; it then
                            // only needs the new view attached.
                            if (!isAlreadyPlaying) {
                                mediaPlayer.play();
                            } else {
                                Log.d(TAG, "播放器已在播放，仅重新挂载视图");
                            }

                            // 自动缓冲等待后检查状态
                            final int currentSession = ++sessionId;
                            // Follow-up check 3.5 s later. It receives the session number current
                            // at posting, so a later stop, teardown or new play moves sessionId
                            // past it.
                            mainHandler.postDelayed(new DispatchRunnable(currentSession, 23, this), 3500L);
                            Log.d(TAG, "视频预览已启动");
                            // Marks success so the fallback and auto-start logic below stays out.
                            preparedStarted = true;
                        } else {
                            Log.w(TAG, "当前视频URL为空，无法启动预准备播放器");
                            resetPreparedState("prepared_url_empty");
                            connectViaWifiAp();
                        }
                    } catch (IllegalStateException e) {
                        // The log text treats an IllegalStateException as the borrowed objects
                        // having been released. Each failure path passes its own reason string, so
                        // the logs show where the prepared start broke.
                        Log.e(TAG, "绑定视频视图时状态异常 (VLC对象可能已释放): " + e.getMessage());
                        resetPreparedState("prepared_illegal_state");
                        connectViaWifiAp();
                    } catch (Exception e) {
                        Log.e(TAG, "绑定视频视图失败: " + e.getMessage());
                        resetPreparedState("prepared_bind_failed");
                        connectViaWifiAp();
                    }
                } else {
                    Log.e(TAG, "VLC播放器为空，回退到正常流程");
                    resetPreparedState("prepared_player_null");
                    connectViaWifiAp();
                }
            }

            // After any fallback, resetPreparedState has already set prepared to false, so the
            // auto-start check below and initializeVlc treat this as a normal start.
            if (!preparedStarted) {

                Log.w(TAG, "预准备播放器不可用，回退普通直播流程");

            }
        }

        if (!preparedStarted) {
            // 如果是自动视频预览，则在页面创建后自动开启开关
            if (shouldAutoActivate || forceAutoStart) {
                // When both flags are set, the log names PARAM_AUTO_ACTIVATE_PREVIEW as the
                // source.
                Log.d(TAG, "检测到自动激活视频预览标志，触发源: " + (shouldAutoActivate ? "语音识别" : "录像按钮") + "，开始自动激活视频预览");
                // The 500 ms delay lets the view be attached before the ResumeTask runs.
                mainHandler.postDelayed(new ResumeTask(this, 2), TOGGLE_DELAY_MS);
            } else {
                Log.d(TAG, "未检测到自动激活视频预览标志，保持默认状态");
            }
        }

        // After a successful prepared start this returns at once, because prepared is true and
        // both objects exist. After a fallback it creates a new instance.
        initializeVlc();

        if (getActivity() != null) {
            // Forces landscape and hides the status and navigation bars. IMMERSIVE_STICKY lets a
            // swipe show the bars briefly without leaving full screen.
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getActivity().getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            Log.d(TAG, "已设置横屏全屏模式");
        }

        // 绑定预览开关监听
        previewSwitch.setOnCheckedChangeListener(new PreviewSwitchListener(this, 0));

        // 设置主要控制按钮
        if (primaryButton != null) {

            primaryButton.setOnClickListener(new ControlClickListener(this, 1));
        }

        // 设置WiFi IP按钮
        if (secondaryButton != null) {

            secondaryButton.setOnClickListener(new ControlClickListener(this, 2));
        }

        return root;
    }

    /**
     * 判断是否为华为/荣耀联发科设备
     */
    public static boolean isHuaweiHonorDevice() {
        // Lowercasing lets the substring tests below match however the build fields are
        // capitalised.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String hardware = Build.HARDWARE.toLowerCase();
        String board = Build.BOARD.toLowerCase();
        
        // Outside the two manufacturer names this returns false before the model and chipset
        // checks run.
        if (!manufacturer.contains("huawei") && !manufacturer.contains("honor")) {
            return false;
        }
        
        // True when the model contains one of the listed prefixes followed by a dash or
        // underscore, or when the hardware or board name contains "mt6". A matching manufacturer
        // with an unlisted model but a board starting with "mt6" still returns true.
        return Build.MODEL.toLowerCase().contains("pal-") || 
               Build.MODEL.toLowerCase().contains("pal_") ||
               Build.MODEL.toLowerCase().contains("cha-") ||
               Build.MODEL.toLowerCase().contains("cha_") ||
               Build.MODEL.toLowerCase().contains("tne-") ||
               Build.MODEL.toLowerCase().contains("tne_") ||
               Build.MODEL.toLowerCase().contains("bgo-") ||
               Build.MODEL.toLowerCase().contains("bgo_") ||
               hardware.contains("mt6") ||
               board.contains("mt6");
    }

    /**
     * 初始化配置VLC播放器选项
     */
    public final void configureLibVlcOptions(ArrayList<String> options, boolean recoveryMode) {
        // Builds the instance-wide LibVLC argument list. Only the first matching group sets
        // optimalCaching, in the order isHuaweiHonorDevice, isHonor, isVivo, isHuawei, then the
        // default.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // Each group also matches on a model substring, so a device can fall into a group even
        // when its manufacturer string differs.
        boolean isHonor = manufacturer.contains("honor") || Build.MODEL.toLowerCase().contains("mtn");
        boolean isVivo = manufacturer.contains("vivo") || Build.MODEL.toLowerCase().contains("v2285");
        boolean isHuawei = manufacturer.contains("huawei") || Build.MODEL.toLowerCase().contains("huawei") ||
                          Build.MODEL.toLowerCase().contains("nova") || Build.MODEL.toLowerCase().contains("mate") ||
                          Build.MODEL.toLowerCase().contains("p30") || Build.MODEL.toLowerCase().contains("p40") ||
                          Build.MODEL.toLowerCase().contains("p50") || Build.MODEL.toLowerCase().contains("p60");
        boolean isHuaweiHonorDevice = isHuaweiHonorDevice();

        // 根据设备型号配置最优缓冲
        int optimalCaching = 1000;
        if (isHuaweiHonorDevice) {
            optimalCaching = CACHING_HUAWEI_DEVICE;
        } else if (isHonor) {
            optimalCaching = CACHING_HONOR_DEVICE;
        } else if (isVivo) {
            optimalCaching = CACHING_VIVO_DEVICE;
        } else if (isHuawei) {
            optimalCaching = CACHING_HUAWEI;
        } else {
            optimalCaching = CACHING_DEFAULT;
        }
        // Caching never drops below cachingMs. With no group matched and cachingMs at 1000,
        // max(1000, 300) gives 1000. With recoveryMode on, max(1000, 1500) gives 1500.
        int effectiveCaching = recoveryMode ? Math.max(cachingMs, CACHING_TIMESTAMP_RECOVERY) : Math.max(cachingMs, optimalCaching);

        options.add("--rtsp-tcp");
        options.add("--network-caching=" + effectiveCaching);
        options.add("--live-caching=" + effectiveCaching);
        // 增大帧缓冲区
        options.add("--rtsp-frame-buffer-size=500000");

        options.add("--vout=android-display");
        options.add("--android-window-surface");
        options.add("--aout=android_audio");

        options.add("--no-spu");

        // The chroma choice depends on isHuaweiHonorDevice alone, even in recovery mode.
        if (isHuaweiHonorDevice) {
            // 华为/荣耀联发科设备使用RGBA格式
            options.add("--android-display-chroma=RGBA");
        } else {
            options.add("--android-display-chroma=RV32");
        }

        // recoveryMode wins over every device branch. Decoding falls back to software, clock
        // jitter and synchro are zero, and late frames are kept instead of dropped.
        if (recoveryMode) {
            options.add("--clock-jitter=0");
            options.add("--clock-synchro=0");
            options.add("--codec=avcodec,all");
            options.add("--avcodec-hw=none");
            options.add("--file-caching=" + effectiveCaching);
            options.add("--no-drop-late-frames");
            options.add("--no-skip-frames");
            Log.w(TAG, "[initializeVLC] VLC启用时间戳容错模式: caching=" + effectiveCaching + "ms, hw=none");
        } else if (isHuaweiHonorDevice) {
            options.add("--clock-jitter=5000");
            options.add("--clock-synchro=0");
            options.add("--codec=mediacodec,avcodec,all");
            options.add("--avcodec-hw=any");

            options.add("--avcodec-fast");
            options.add("--drop-late-frames");
            options.add("--skip-frames");
            Log.d(TAG, "[initializeVLC] VLC华为联发科设备模式: caching=" + effectiveCaching + "ms, clock-jitter=5000, chroma=RGBA, hw=any");
        } else if (isHuawei) {
            options.add("--clock-jitter=3000");
            options.add("--clock-synchro=1");
            options.add("--codec=mediacodec,iomx,all");
            options.add("--avcodec-hw=mediacodec");
            options.add("--avcodec-fast");
            options.add("--drop-late-frames");
            options.add("--skip-frames");
            Log.d(TAG, "[initializeVLC] VLC华为设备模式: caching=" + effectiveCaching + "ms, clock-jitter=3000");
        } else {
            options.add("--clock-jitter=5000");
            options.add("--clock-synchro=1");
            options.add("--codec=mediacodec,iomx,all");
            options.add("--avcodec-hw=mediacodec");
            options.add("--avcodec-fast");
            options.add("--drop-late-frames");
            options.add("--skip-frames");
            Log.d(TAG, "[initializeVLC] VLC使用常规模式: caching=" + effectiveCaching + "ms");
        }

        // The label written to the config log names the decoding mode chosen above, not a chroma
        // value.
        String chromaFormat = recoveryMode ? "software" : isHuaweiHonorDevice ? "huawei_mt_hw_any" : isHuawei ? "huawei_hw" : "hardware";
        LiveStreamLogger.getInstance().log(Log.INFO, "CONFIG",
                "[设备配置] 厂商=" + manufacturer + " 型号=" + Build.MODEL.toLowerCase() + " 缓存=" + effectiveCaching
                + "ms 解码器=" + chromaFormat);
    }

    public final void initializeVlc() {
        // A prepared instance is kept only while both objects exist. Otherwise the flag is cleared
        // and a normal instance is built.
        if (prepared) {
            if (libVlc != null && mediaPlayer != null) {
                Log.d(TAG, "已准备好且播放器可用，跳过VLC初始化");
                return;
            }
            Log.w(TAG, "PREPARED标记与播放器状态不一致，回退到常规初始化流程");
            prepared = false;
        }

        // Both early returns leave libVlc and mediaPlayer unchanged, so callers must check them
        // again; playRtspVideo does so after calling this.
        if (!isAdded()) {

            Log.w(TAG, "Fragment未附加到Activity，延后初始化VLC");
            return;
        }

        if (videoLayout == null) {

            Log.w(TAG, "视频视图未就绪，延后初始化VLC");
            return;
        }
        Log.d(TAG, "initializeVLC开始执行");

        try {
            final ArrayList<String> options = new ArrayList<>();
            // Instance options are fixed when LibVLC is constructed. A change of recoveryMode
            // reaches them only through rebuildPlayer, while the per-media options in
            // playRtspVideo follow it on every play.
            configureLibVlcOptions(options, recoveryMode);

            if (mediaPlayer != null) {
                mediaPlayer.setEventListener(null);
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (libVlc != null) {
                libVlc.release();
                libVlc = null;
            }

            Log.d(TAG, "创建LibVLC实例");
            // 保存LibVLC实例引用，方便后续使用和释放
            libVlc = new LibVLC(requireContext(), options);

            Log.d(TAG, "创建MediaPlayer实例");
            // 创建媒体播放器实例
            mediaPlayer = new MediaPlayer(libVlc);
            // SURFACE_BEST_FIT scales the picture to fit the surface while keeping its aspect
            // ratio.
            mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);

            Log.d(TAG, "开始绑定视频视图");
            // 将MediaPlayer与VLCVideoLayout视图绑定
            mediaPlayer.attachViews(videoLayout, null, false, false);

            Log.d(TAG, "VLC播放器初始化成功");
        } catch (Exception e) {
            // A failure after LibVLC is created can leave libVlc set while mediaPlayer stays null.
            // playRtspVideo treats either one being null as uninitialised.
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("VLC播放器初始化失败: "), TAG, e);
        }
    }

    /**
     * 播放RTSP视频流
     *
     * @param rtspUrl            RTSP流地址
     * @param fromFrozenRecovery 是否由卡顿自动恢复触发
     */
    public final void playRtspVideo(String rtspUrl, boolean fromFrozenRecovery) {
        // Starts a stream on the current player. After logging, it stores the URL and begins a new
        // session. It then brings up the foreground service, the battery request, the network
        // watch and the health check, and waits for a WiFi address. It creates the player if
        // needed, builds a Media with caching and clock options from cachingMs and recoveryMode,
        // and calls play.
        Log.d(TAG, "playRtspVideo开始执行，URL: " + rtspUrl + ", fromFrozenRecovery=" + fromFrozenRecovery + ", recoveryMode=" + recoveryMode);

        LiveStreamLogger logger = LiveStreamLogger.getInstance();
        String stateDetail = "fromFrozenRecovery=" + fromFrozenRecovery + ", recoveryMode=" + recoveryMode;
        StringBuilder stateBuilder = new StringBuilder("[播放状态] START_PLAY");
        // Only non-empty parts are appended; the state detail is always non-empty here.
        if (rtspUrl != null && !rtspUrl.isEmpty()) {
            stateBuilder.append(" | URL: ");
            stateBuilder.append(rtspUrl);
        }
        if (stateDetail != null && !stateDetail.isEmpty()) {
            stateBuilder.append(" | ");
            stateBuilder.append(stateDetail);
        }
        logger.log(Log.INFO, "PLAYBACK", stateBuilder.toString());

        // An empty URL returns before any state changes, so streamUrl and sessionId keep their old
        // values.
        if (rtspUrl == null || rtspUrl.isEmpty()) {
            Log.d(TAG, "URL为空，无法播放");
            LiveStreamLogger.getInstance().log(Log.WARN, TAG, "URL为空，无法播放");
            return;
        }

        // scheduleReconnect reads this field, so it is set before any of the failure paths below.
        streamUrl = rtspUrl;  // 保存URL用于自动重连

        sessionId++;   // 使旧的延迟回调失效
        // Captured before any waiting, so the 3.5 s check below belongs to this call.
        final int currentSession = sessionId;
        // Each of these three calls has its own guard (isLive, the manufacturer and exemption
        // check, the networkCallback field), so repeated plays do not start or register twice.
        startLiveForegroundService();  // 启动直播前台服务（保活 + WakeLock + WiFi Lock）
        requestBatteryOptimizationExemption();  // 检查并请求电池优化豁免（华为/荣耀设备）
        registerNetworkCallback();  // 注册网络状态监听
        // 启动健康检查
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, HEALTH_CHECK_INTERVAL_MS);

        // 检查WiFi IP地址状态，如果为0.0.0.0则等待DHCP分配
        boolean wifiReady = false;
        // Without a context, wifiReady stays false and the call takes the retry branch below. With
        // a context it starts true, so an exception while checking still lets playback go ahead.
        if (getContext() != null) {
            wifiReady = true;
            try {
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                    // getIpAddress returns 0 while no IPv4 address is assigned.
                    if (ipAddress == 0) {
                        Log.w(TAG, "WiFi IP地址为0.0.0.0，等待DHCP分配...");
                        // No wait here, because this method runs on the main thread; the delayed
                        // retry below checks the address again.
                        wifiReady = false;
                    } else {
                        Log.d(TAG, "WiFi IP地址有效: " + formatIpv4(ipAddress));
                    }
                }
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("检查WiFi IP地址异常: "), TAG);
            }
        }

        // A retry with the same URL and fromFrozenRecovery flag is posted for 3 s later, and this
        // call returns without touching the player.
        if (!wifiReady) {
            // IP无效时提示并延迟重试播放
            Log.e(TAG, "WiFi IP地址无效，无法播放RTSP流");
            LiveStreamLogger.getInstance().logException("WiFi IP地址无效(0.0.0.0)，跳过播放", null);
            showStatus("网络连接中，请稍候...", true);
            mainHandler.postDelayed(new DelayedRetryTask(this, rtspUrl, fromFrozenRecovery), 3000L);
            return;
        }

        // Creates the player on demand when an earlier initializeVlc did not succeed or the
        // objects were released. Both objects must exist afterwards, or playback is abandoned.
        if (libVlc == null || mediaPlayer == null) {
            Log.w(TAG, "播放器未初始化，尝试重新初始化");
            initializeVlc();
            attachEventListener();
            if (libVlc == null || mediaPlayer == null) {
                Log.e(TAG, "播放器初始化失败，无法播放RTSP");
                return;
            }
        }

        try {
            // 开启媒体播放兼容模式
            setPlaybackCompatMode("vlc_rtsp_play", true);

            // 重置缓冲提示状态
            waitingForBuffer = false;

            // 显示视频缓冲提示
            showStatus("视频缓冲中...", true);

            // 先停止当前播放（如果正在播放）
            Log.d(TAG, "检查播放器状态");
            try {
                // A stream that is already running is stopped before the new media is set.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    Log.d(TAG, "停止当前播放");
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                // 播放器可能已释放，忽略此异常
                Log.w(TAG, "检查播放器状态时异常(可能已释放): " + e.getMessage());
            }

            // 记录开始时间
            playStartTime = System.currentTimeMillis();
            playAttempts = 0;
            lastStartTime = 0L;

            // 重置错误计数，但保留已启用的recoveryMode
            // recoveryMode由调用方按需设置，不在此处重置
            if (!fromFrozenRecovery) {
                errorCount = 0;
                stallCount = 0;
            }

            // 检测设备类型，动态调整缓冲（华为/荣耀设备优化）
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            boolean isHonor = manufacturer.contains("honor") || Build.MODEL.toLowerCase().contains("mtn");
            boolean isVivo = manufacturer.contains("vivo") || Build.MODEL.toLowerCase().contains("v2285");
            boolean isHuawei = manufacturer.contains("huawei") || Build.MODEL.toLowerCase().contains("huawei") ||
                              Build.MODEL.toLowerCase().contains("nova") || Build.MODEL.toLowerCase().contains("mate") ||
                              Build.MODEL.toLowerCase().contains("p30") || Build.MODEL.toLowerCase().contains("p40") ||
                              Build.MODEL.toLowerCase().contains("p50") || Build.MODEL.toLowerCase().contains("p60");
            boolean isHuaweiHonor = isHuaweiHonorDevice();

            if (isHuaweiHonor && cachingMs < CACHING_HUAWEI_DEVICE) {
                cachingMs = CACHING_HUAWEI_DEVICE;
                Log.d(TAG, "华为联发科设备检测到，自动提升缓存到: " + cachingMs + "ms");
            } else if (isHonor && cachingMs < CACHING_HONOR_DEVICE) {
                cachingMs = CACHING_HONOR_DEVICE;
                Log.d(TAG, "荣耀设备检测到，自动提升缓存到: " + cachingMs + "ms");
            } else if (isVivo && cachingMs < CACHING_VIVO_DEVICE) {
                cachingMs = CACHING_VIVO_DEVICE;
                Log.d(TAG, "vivo设备检测到，自动提升缓存到: " + cachingMs + "ms");
            } else if (isHuawei && cachingMs < CACHING_HUAWEI) {
                cachingMs = CACHING_HUAWEI;
                Log.d(TAG, "华为设备检测到，自动提升缓存到: " + cachingMs + "ms");
            }

            // 恢复模式使用更高的缓冲
            if (recoveryMode && cachingMs < CACHING_TIMESTAMP_RECOVERY) {
                cachingMs = CACHING_TIMESTAMP_RECOVERY;
                Log.w(TAG, "时间戳容错模式下提升缓存至: " + cachingMs + "ms");
            }

            // 重置自动重连计数（新连接时）
            reconnectAttempts = 0;
            maxRetriesReached = false;

            // 创建媒体对象
            Log.d(TAG, "创建媒体对象，当前网络缓存: " + cachingMs + "ms, recoveryMode=" + recoveryMode);
            // The options below apply to this stream only and are separate from the instance-wide
            // list given to LibVLC at creation.
            Media media = new Media(libVlc, Uri.parse(rtspUrl));

            // 动态设置缓冲区大小
            media.addOption(MEDIA_OPTION_NETWORK_CACHING + cachingMs);
            media.addOption(MEDIA_OPTION_LIVE_CACHING + cachingMs);
            media.addOption(MEDIA_OPTION_FILE_CACHING + cachingMs);

            // 传输层选项：使用TCP
            media.addOption(MEDIA_OPTION_RTSP_TCP);
            media.addOption(MEDIA_OPTION_RTSP_FRAME_BUFFER);  // 增大帧缓冲区
            media.addOption(MEDIA_OPTION_RTSP_TIMEOUT);       // 超时时间
            media.addOption(MEDIA_OPTION_RTSP_KEEPALIVE); // 保持连接

            // 根据设备和模式配置时钟选项
            if (recoveryMode) {
                // 时间戳容错模式
                media.addOption(MEDIA_OPTION_CLOCK_JITTER + "0");
                media.addOption(MEDIA_OPTION_CLOCK_SYNCHRO + "0");
                media.addOption(":audio-skip");
                media.addOption(":codec=avcodec,all");
                media.addOption(":avcodec-hw=none");
                media.addOption(":file-caching=" + cachingMs);
                media.addOption(MEDIA_OPTION_NO_DROP_LATE);
                media.addOption(MEDIA_OPTION_NO_SKIP_FRAMES);
            } else if (isHuaweiHonor) {
                // 华为/荣耀联发科设备：禁用时钟同步（clock-synchro=0）
                media.addOption(MEDIA_OPTION_CLOCK_JITTER + "5000");
                media.addOption(MEDIA_OPTION_CLOCK_SYNCHRO + "0");
                // chroma=RGBA和hw=any已在LibVLC级别配置
            } else if (isHuawei) {
                // 其他华为设备
                media.addOption(MEDIA_OPTION_CLOCK_JITTER + "3000");
                media.addOption(MEDIA_OPTION_CLOCK_SYNCHRO + "1");
            } else {
                // 常规模式：设置较大的clock-jitter，容忍时间戳问题
                media.addOption(MEDIA_OPTION_CLOCK_JITTER + "5000");
                media.addOption(MEDIA_OPTION_CLOCK_SYNCHRO + "1");
            }

            // 禁用字幕处理
            media.addOption(MEDIA_OPTION_NO_SPU);

            // 兼容性选项：使用Kasenna模式
            media.addOption(MEDIA_OPTION_RTSP_KASENNA);

            // 绑定事件监听
            attachEventListener();

            // The listener is set before setMedia and play, so the first player events already
            // reach it.
            Log.d(TAG, "设置媒体并开始播放");
            mediaPlayer.setMedia(media);
            mediaPlayer.play();

            // 延迟3500ms后检查播放状态
            mainHandler.postDelayed(new DispatchRunnable(currentSession, 23, this), 3500L);

            // 释放媒体对象资源
            media.release();

            // The player received its own hold on the media through setMedia, so the release above
            // ends only this method's reference. The 3.5 s check was posted with currentSession.
            Log.d(TAG, "VLC开始播放RTSP流: " + rtspUrl);

        } catch (Exception e) {
            // Any exception from building options or from play is logged. The session, service and
            // network watch started above stay active.
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("VLC播放RTSP流失败: "), TAG, e);
        }
    }

    /**
     * True only while the view has not been destroyed, the fragment is added and it still has an
     * activity. Delayed work can check this before touching views.
     */
    public final boolean isViewAlive() {
        return !viewDestroyed && isAdded() && getActivity() != null;
    }



    /**
     * 播放器重建入口，统一走完整清理+按当前模式重新初始化
     */
    public final void rebuildPlayer(String reason) {
        // Skipped for a prepared player, because those objects are released through
        // VideoPreparationManager and not here.
        if (prepared) {

            Log.w(TAG, "预准备播放器模式下跳过重建，reason=" + reason);
            return;
        }
        try {
            // Teardown order is listener, stop, detach, release, each in its own try so one
            // failure does not skip the rest. Clearing the listener first keeps stop from
            // delivering events to this fragment.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setEventListener(null);
                } catch (Exception e) {
                    Log.w(TAG, "重建前清理事件监听失败: " + e.getMessage());
                }

                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    Log.w(TAG, "重建前停止播放器失败: " + e.getMessage());
                }

                try {
                    mediaPlayer.detachViews();
                } catch (Exception e) {
                    Log.w(TAG, "重建前解绑视图失败: " + e.getMessage());
                }

                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    Log.w(TAG, "重建前释放播放器失败: " + e.getMessage());
                }
                mediaPlayer = null;
            }

            // LibVLC is released after the player that was created from it.
            if (libVlc != null) {
                try {
                    libVlc.release();
                } catch (Exception e) {
                    Log.w(TAG, "重建前释放LibVLC失败: " + e.getMessage());
                }
                libVlc = null;
            }

            // A new instance is built from the current recoveryMode and cachingMs, and the
            // listener is attached again. No media is set, so playback needs another playRtspVideo
            // call.
            initializeVlc();
            attachEventListener();
            Log.d(TAG, "已按当前模式重建VLC播放器，reason=" + reason + ", recoveryMode=" + recoveryMode);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("重建VLC播放器失败: "), TAG, e);
        }
    }

    /**
     * The local references point at the manager's objects, so they are set to null after release
     * to keep later code from using released instances. initializeVlc will then create new ones.
     */
    public final void resetPreparedState(String reason) {
        Log.w(TAG, "重置预准备状态并回退常规流程，reason=" + reason);
        try {
            VideoPreparationManager.getInstance().release();
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("回退时释放预准备资源失败: "), TAG);
        }
        prepared = false;
        libVlc = null;
        mediaPlayer = null;
    }

    /**
     * 按指数退避安排自动重连，超过最大次数后停止
     */
    public final void scheduleReconnect() {
        // Without a URL there is nothing to reconnect to.
        if (streamUrl.isEmpty()) {
            return;
        }
        // The cast truncates 1.8^n before multiplying, and the post-increment uses the old count.
        // n=0 gives 1500, n=1 gives 1500, n=2 gives 3 * 1500 = 4500, n=3 gives 5 * 1500 = 7500,
        // and from n=4 on the delay is capped at 10000 ms.
        long delay = Math.min((long) Math.pow(1.8, reconnectAttempts++) * 1500L, 10000L);
        Log.w(TAG, "计划重连 #" + reconnectAttempts + "，延迟: " + delay + "ms（最大8次）");
        LiveStreamLogger.getInstance().logRecovery("自动重连", "#" + reconnectAttempts + ", delay=" + delay + "ms");
        // Checked after the increment and after logging, so the ninth call logs "#9" but posts
        // nothing and sets maxRetriesReached.
        if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "已达到最大重连次数(8)，停止自动重连");
            LiveStreamLogger.getInstance().logException("已达到最大重连次数(8)，停止自动重连", null);
            maxRetriesReached = true;
            // The UI task is posted only while the fragment is attached.
            if (getContext() != null && isAdded()) {
                getActivity().runOnUiThread(new BackgroundTask(9));
            }
            return;
        }
        // The delay is passed to ReconnectTask as well as used as the post delay.
        mainHandler.postDelayed(new ReconnectTask(this, delay, 5), delay);
    }


    /**
     * 绑定播放器事件监听
     */
    public final void attachEventListener() {
        // Does nothing until a player exists. setEventListener holds a single listener, so each
        // call replaces the previous ResponseHandler.
        if (mediaPlayer == null) {
            return;
        }

        // 添加事件监听器，监控播放状态
        mediaPlayer.setEventListener(new ResponseHandler(this, 12));
    }

    /**
     * 启动直播前台服务
     */
    public final void startLiveForegroundService() {

        // The static isLive flag keeps repeated play calls from sending the start action again.
        if (LiveStreamForegroundService.isLive || getContext() == null) return;

        Context ctx = getContext();
        Intent intent = new Intent(ctx, LiveStreamForegroundService.class);
        intent.setAction("com.pelverex.ai.ACTION_START_LIVE_STREAM");
        try {
            // The start action goes through startForegroundService, and a failure is only logged.
            ctx.startForegroundService(intent);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动直播前台服务失败: "), "LiveStreamFGService");
        }

        Log.i(TAG, "已启动直播前台服务（WakeLock + WifiLock）");

        LiveStreamLogger.getInstance().logLiveEvent("SERVICE_START", "直播前台服务已启动");
    }

    /**
     * 华为/荣耀设备：未加入电池优化白名单时请求豁免
     */
    public final void requestBatteryOptimizationExemption() {
        // Runs on every play start, but opens a settings screen only for the two manufacturer
        // names checked below and only while the app is not yet exempt.
        if (getContext() == null) {
            return;
        }
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (!manufacturer.contains("huawei") && !manufacturer.contains("honor")) {
            return;
        }
        try {
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                Log.i(TAG, "华为设备未加入电池优化白名单，请求豁免");
                LiveStreamLogger.getInstance().logLiveEvent("BATTERY_OPT", "请求电池优化豁免");
                // The per-app request screen is tried first. If it cannot be opened, the general
                // list screen is opened instead, and a failure there is only logged.
                try {
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    // NEW_TASK lets the intent start from whatever context getContext returns.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "无法打开电池优化设置页: " + e.getMessage());
                    // 退而打开电池优化列表页
                    try {
                        Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } catch (Exception e1) {
                        Log.w(TAG, "也无法打开电池优化列表页: " + e1.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("检查电池优化状态失败: "), TAG);
        }
    }

    /**
     * 停止直播前台服务
     */
    public final void stopLiveForegroundService() {

        // Returns when the service is not live or there is no context, matching the guard in the
        // start method.
        if (!LiveStreamForegroundService.isLive || getContext() == null) return;

        Context ctx = getContext();
        if (LiveStreamForegroundService.isLive) {
            Intent intent = new Intent(ctx, LiveStreamForegroundService.class);
            // The stop is delivered to the same service as an action through
            // startForegroundService.
            intent.setAction("com.pelverex.ai.ACTION_STOP_LIVE_STREAM");
            try {
                ctx.startForegroundService(intent);
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动直播前台服务失败: "), "LiveStreamFGService");
            }
        }
        Log.i(TAG, "已停止直播前台服务");

        LiveStreamLogger.getInstance().logLiveEvent("SERVICE_STOP", "直播前台服务已停止");
    }

    /**
     * 注册WiFi网络状态变化监听
     */
    public final void registerNetworkCallback() {
        // Registers at most once: the field check skips the call while a callback exists.
        if (networkCallback == null && getContext() != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return;
                }
                // Only WiFi-transport networks are watched. The callback is stored in the field in
                // the same expression that registers it.
                cm.registerNetworkCallback(
                        new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                        networkCallback = new NetworkStateCallback(this, 4));
                Log.d(TAG, "已注册直播网络状态监控");
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("注册网络监控失败: "), TAG);
            }
        }
    }

    /**
     * 注销网络状态变化监听
     */
    public final void unregisterNetworkCallback() {
        // Without a context the field stays set and nothing is unregistered.
        if (networkCallback == null || getContext() == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("注销网络监控失败: "), TAG);
        }

        // Cleared even when unregistering failed, so the next registerNetworkCallback registers a
        // new callback.
        networkCallback = null;
    }

    /**
     * 显示状态提示
     */
    public final void showStatus(String text, boolean show) {
        // Passing null with false hides the status. The task runs on the UI thread through the
        // activity, or directly on the caller's thread when there is no activity.
        DelayedRetryTask task = new DelayedRetryTask(this, show, text);
        if (getActivity() != null) {
            getActivity().runOnUiThread(task);
        } else {
            task.run();
        }
    }

    /**
     * 通过WiFi AP模式连接设备
     */
    public final void connectViaWifiAp() {
        // Starts the access-point connection flow through MainActivity.
        Log.d(TAG, "使用WiFi AP模式连接设备");

        // 获取MainActivity引用
        MainActivity mainActivity = App.getInstance().getMainActivity();
        if (mainActivity == null) {
            Log.e(TAG, "MainActivity引用为空，无法启动AP视频预览");

            // When MainActivity is missing, the ResumeTask runs on the UI thread only if the
            // fragment is still attached.
            if (getContext() == null || !isAdded()) return;
            getActivity().runOnUiThread(new ResumeTask(this, 3));
            return;
        }

        // 触发AP模式：控制开启视频预览
        mainActivity.sendVideoPreviewControl(true);

        // 设置WiFi信息回调，用于自动连接设备WiFi
        mainActivity.setWifiApInfoCallback(new WifiApCallback(this, mainActivity));
        // The callback is installed before autoConnectToDeviceWifi below, so whatever that call
        // reports back can reach this fragment's WifiApCallback.
        Log.d(TAG, "回调设置完成，开始自动连接设备WiFi");

        // 自动连接设备WiFi
        mainActivity.autoConnectToDeviceWifi();

    }

    /**
     * 停止视频播放
     */
    public final void stopVideo() {
        // Resets recovery state, services and the network watch but keeps the player objects,
        // stopping playback only if it is running, so a later play can reuse them.
        stopRequested = true;  // 标记为用户主动停止
        sessionId++;   // 使所有延迟回调失效
        reconnectAttempts = 0;
        maxRetriesReached = false;
        waitingForBuffer = false; // 重置缓冲提示状态
        stallCount = 0;  // 重置卡顿计数
        errorCount = 0;  // 重置错误计数
        recoveryMode = false;  // 重置恢复模式
        // Hides the status hint.
        showStatus(null, false);

        stopLiveForegroundService();  // 停止前台服务（释放WakeLock + WifiLock）
        unregisterNetworkCallback();  // 注销网络监控
        mainHandler.removeCallbacks(timeoutRunnable);  // 停止健康检查

        // 关闭媒体播放兼容模式
        setPlaybackCompatMode("vlc_stop_video", false);

        // 记录用户主动停止
        LiveStreamLogger.getInstance().logLiveEvent("STOP_VIDEO", "用户主动停止视频");

        // Both the IllegalStateException from a released player and any other error are logged,
        // and the method still returns normally.
        if (mediaPlayer != null) {

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    Log.d(TAG, "VLC视频已停止");
                }
            } catch (IllegalStateException e) {
                // 播放器可能已释放，忽略此异常
                Log.w(TAG, "停止视频时状态异常 (VLC对象可能已释放): " + e.getMessage());
                LiveStreamLogger.getInstance().logException("停止视频时状态异常", e);
            } catch (Exception e) {
                Log.e(TAG, "停止视频时发生未知错误: " + e.getMessage());
                LiveStreamLogger.getInstance().logException("停止视频时未知错误", e);
            }
        }
    }

    /**
     * Final teardown. It logs the event, invalidates sessions, clears every pending callback,
     * stops the service and the network watch, turns off compat mode and starts the BLE
     * WiFi-switch guard. It then releases the player: through VideoPreparationManager when
     * prepared, otherwise by clearing the listener, stopping, detaching and releasing MediaPlayer
     * before LibVLC.
     */
    @Override
    public final void onDestroy() {
        // 记录Fragment销毁事件
        LiveStreamLogger.getInstance().logLiveEvent("FRAGMENT_DESTROY", "VLCVideoFragment onDestroy");

        // 在日志线程上执行后台收尾任务
        LiveStreamLogger logger = LiveStreamLogger.getInstance();
        // BackgroundTask(12) is run on the logger's executor.
        logger.executor.execute(new BackgroundTask(12));

        // 重置恢复标记
        recoveryMode = false;
        errorCount = 0;

        sessionId++;   // 使所有延迟回调失效
        stallCount = 0;
        // Passing null cancels every pending runnable on this handler, including the health check.
        mainHandler.removeCallbacksAndMessages(null);
        stopLiveForegroundService();  // 停止前台服务和WakeLock
        unregisterNetworkCallback();  // 注销网络监控
        mainHandler.removeCallbacks(timeoutRunnable);  // 停止健康检查

        // 关闭媒体播放兼容模式
        setPlaybackCompatMode("vlc_fragment_destroy", false);

        // 启用BLE WiFi切换保护
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        // The BLE guard is started only when a BLE manager exists.
        if (bleManager != null) {
            bleManager.startWifiSwitchGuard();
            Log.d(TAG, "onDestroy: 已启用BLE WiFi切换保护");
        }

        // Borrowed objects are released through the manager, and only the local references are
        // dropped here.
        if (prepared) {
            Log.d(TAG, "Fragment销毁，释放预准备播放器资源，避免复用失效实例");
            try {
                VideoPreparationManager.getInstance().release();
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("释放VideoPreparationManager失败: "), TAG);
            }
            prepared = false;
            mediaPlayer = null;
            libVlc = null;
        } else {
            // Each step has its own try, so a failure in one still lets the later ones run. LibVLC
            // goes last because the player was created from it.
            if (mediaPlayer != null) {

                // 安全释放资源，防止重复释放导致的异常

                // 1. 清理事件监听，设置为null防止重复处理
                try {
                    mediaPlayer.setEventListener(null);
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("清理事件监听失败: "), TAG);
                }

                // 2. 停止播放
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("停止视频时异常: "), TAG);
                }

                // 3. 解绑视图，防止内存泄漏
                try {
                    mediaPlayer.detachViews();
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("解绑视频视图失败: "), TAG);
                }

                // 4. 释放MediaPlayer
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("释放播放器时异常: "), TAG);
                }

                mediaPlayer = null;
            }

            // 5. 安全释放LibVLC
            if (libVlc != null) {
                try {
                    libVlc.release();
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("释放LibVLC时异常: "), TAG);
                }
                libVlc = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Runs before onDestroy. It stops background work and unbinds the view but leaves stop and
     * release to onDestroy, so the player outlives the view until the fragment itself is
     * destroyed.
     */
    @Override
    public final void onDestroyView() {
        // 标记视图已销毁
        viewDestroyed = true;
        // 先通过sessionId使已排队的旧延迟回调失效
        sessionId++;
        stallCount = 0;
        // 清除mainHandler上所有待执行的回调
        mainHandler.removeCallbacksAndMessages(null);
        stopLiveForegroundService();  // 停止前台服务和WakeLock
        unregisterNetworkCallback();  // 注销网络监控
        mainHandler.removeCallbacks(timeoutRunnable);  // 停止健康检查

        // onDestroyView阶段只清理事件监听和解绑视图，停止与释放在onDestroy()中进行
        if (mediaPlayer != null) {
            try {
                // The listener is cleared so no player event reaches UI code after the views are
                // gone.
                mediaPlayer.setEventListener(null);
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("onDestroyView清理事件监听失败: "), TAG);
            }
            try {
                mediaPlayer.detachViews();
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("onDestroyView解绑视频视图失败: "), TAG);
            }
        }
        super.onDestroyView();
    }

    /**
     * 设置媒体播放兼容模式。
     * @param reason 触发原因
     * @param enabled 是否启用
     */
    public static void setPlaybackCompatMode(String reason, boolean enabled) {
        // Does nothing when there is no Bluetooth manager. Any exception is logged and not
        // rethrown, so exceptions never interrupt the start and stop paths that call this.
        try {
            BluetoothScoManager bluetoothManager = App.getInstance().getSystemBluetoothManager();
            if (bluetoothManager != null) {
                bluetoothManager.setMediaCompatMode(reason, enabled);
                Log.d(TAG, new StringBuilder().append(enabled ? "启用" : "关闭").append("媒体播放兼容模式，reason=").append(reason).toString());
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("切换媒体播放兼容模式失败: "), TAG);
        }
    }

    /**
     * IPv4整数->点分字符串（低字节在前，小端序）
     */
    public static String formatIpv4(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

}
