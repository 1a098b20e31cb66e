/*
 * A singleton that builds a LibVLC instance and a MediaPlayer, choosing caching, decoder and
 * display options from the device's build properties. It reports progress and errors to a
 * MainScanCallback listener on the main thread. Its state lives in AtomicBoolean flags, and
 * release() tears down the player and library and clears every flag except cancelled. initVlc
 * reads context and the reporting methods read listener, so both public fields are assigned from
 * outside before use.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import com.pelverex.ai.MainScanCallback;

public final class VideoPreparationManager {

    private static final String TAG = "VideoPreparationManager";
    public final AtomicBoolean preparing = new AtomicBoolean(false);
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public final AtomicBoolean vlcInitialized = new AtomicBoolean(false);
    public final AtomicBoolean videoReady = new AtomicBoolean(false);
    public final AtomicBoolean playing = new AtomicBoolean(false);

    /**
     * Nothing in this class ever clears it again. Once cancel() sets it, initVlc returns early for
     * the rest of the singleton's life.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;

    public String mediaUrl = "";
    /**
     * Caching in milliseconds, used when none of the device checks match.
     */
    public final int defaultCachingMs = 300;
    public String lastProgressMessage = "";
    public String lastErrorMessage = "";
    public Context context;
    public MainScanCallback listener;

    public static VideoPreparationManager instance;

    public static synchronized VideoPreparationManager getInstance() {
        if (instance == null) {
            instance = new VideoPreparationManager();
        }
        return instance;
    }

    public void initVlc() {
        if (cancelled.get()) {
            Log.w(TAG, "步骤1: 准备工作已取消，跳过VLC初始化");
            return;
        }

        reportProgress("初始化播放器", "正在初始化VLC播放器...");
        Log.d(TAG, "步骤1: 初始化VLC播放器");

        try {
            // An existing library is released first so that re-initialising does not leave the old
            // player and library alive. The release also resets the ready and preparing flags.
            if (libVlc != null) {
                Log.d(TAG, "VLC已存在，先释放旧资源");
                release();
            }

            ArrayList<String> options = new ArrayList<>();

            options.add("--rtsp-tcp");

            // Each check lowercases the manufacturer and model and looks for substrings, so more
            // than one can be true at once. The chain below decides which one wins.
            boolean isVivo = Build.MANUFACTURER.toLowerCase().contains("vivo") || Build.MODEL.toLowerCase().contains("v2285");
            boolean isHonor = Build.MANUFACTURER.toLowerCase().contains("honor") || Build.MODEL.toLowerCase().contains("mtn");
            boolean isHuaweiDevice = isHuaweiDevice();
            boolean isHuawei = Build.MANUFACTURER.toLowerCase().contains("huawei") || Build.MODEL.toLowerCase().contains("huawei") || Build.MODEL.toLowerCase().contains("nova") || Build.MODEL.toLowerCase().contains("mate") || Build.MODEL.toLowerCase().contains("p30") || Build.MODEL.toLowerCase().contains("p40") || Build.MODEL.toLowerCase().contains("p50") || Build.MODEL.toLowerCase().contains("p60");

            int cachingMs;
            // The first matching branch wins. The static maker-and-chip check gives 1000 ms, the
            // broad name check 700, the next 800, the last 1000, and anything else falls back to
            // 300. For example, a device that passes both the broad name check and the last check
            // gets 700.
            if (isHuaweiDevice) {
                cachingMs = 1000;
            } else if (isHuawei) {
                cachingMs = 700;
            } else if (isHonor) {
                cachingMs = 800;
            } else if (isVivo) {
                cachingMs = 1000;
            } else {
                cachingMs = defaultCachingMs;
            }

            // The same value feeds both network and live caching, so the two buffers are always
            // the same size.
            options.add("--network-caching=" + cachingMs);
            options.add("--live-caching=" + cachingMs);

            // Devices that pass the maker-and-chip check get a 5000 jitter allowance, a decoder
            // list that puts avcodec second, and any hardware acceleration. All other devices get
            // zero jitter and MediaCodec hardware decoding.
            if (isHuaweiDevice) {
                options.add("--clock-jitter=5000");

                options.add("--clock-synchro=0");

                options.add("--codec=mediacodec,avcodec,all");
                options.add("--avcodec-hw=any");
            } else {
                options.add("--clock-jitter=0");
                options.add("--clock-synchro=0");
                options.add("--codec=mediacodec,iomx,all");
                options.add("--avcodec-hw=mediacodec");
            }

            options.add("--avcodec-fast");
            options.add("--drop-late-frames");
            options.add("--skip-frames");

            options.add("--vout=android-display");

            if (isHuaweiDevice) {
                options.add("--android-display-chroma=RGBA");
            } else {
                options.add("--android-display-chroma=RV32");
            }

            if (isHuaweiDevice) {
                options.add("--rtsp-frame-buffer-size=500000");
            } else {
                options.add("--rtsp-frame-buffer-size=500000");
            }

            // LibVLC parses the options here. An exception from it or from the MediaPlayer
            // constructor goes to the catch and is reported through reportError, so vlcInitialized
            // is not set.
            libVlc = new LibVLC(context, options);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);

            vlcInitialized.set(true);
            Log.d(TAG, "VLC播放器初始化完成");

            // Step 2 (the preview-control command) is posted to the main looper only after
            // vlcInitialized has become true.
            new Handler(Looper.getMainLooper()).post(new WifiConnectThread(this, 1));

        } catch (Exception e) {
            Log.e(TAG, "VLC初始化失败: " + e.getMessage());
            reportError("VLC播放器初始化失败: " + e.getMessage());
        }
    }


    public void reportProgress(String stage, String message) {
        Log.d(TAG, "进度更新 - " + stage + ": " + message);
        if (listener != null) {
            // The listener is checked on the calling thread, but the task runs later on the main
            // thread. Its arguments go in as message then stage, the reverse of this method's
            // parameters.
            new Handler(Looper.getMainLooper()).post(new UiDispatchTask(5, this, message, stage));
        }
    }

    public void reportError(String error) {
        Log.e(TAG, "准备失败: " + error);

        // The flags are cleared before the task is posted, so they already show that preparation
        // has stopped when the posted task runs.
        preparing.set(false);
        ready.set(false);

        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new ServiceTask(this, 0, error));
        }
    }

    public void cancel() {
        Log.d(TAG, "用户取消视频准备流程");
        cancelled.set(true);
        release();
    }

    /**
     * Requires both a maker match and a model, hardware or board substring match. For example, a
     * matching maker with a board containing mt6 returns true, while a matching maker alone
     * returns false.
     */
    public static boolean isHuaweiDevice() {
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        String model = android.os.Build.MODEL.toLowerCase();
        String hardware = android.os.Build.HARDWARE.toLowerCase();
        String board = android.os.Build.BOARD.toLowerCase();

        boolean isHuaweiMaker = manufacturer.contains("huawei") || manufacturer.contains("honor");

        boolean isHuaweiChip = model.contains("pal-") || model.contains("pal_") ||
                model.contains("cha-") || model.contains("cha_") ||
                model.contains("tne-") || model.contains("tne_") ||
                model.contains("bgo-") || model.contains("bgo_") ||
                hardware.contains("mt6") || board.contains("mt6");

        return isHuaweiMaker && isHuaweiChip;
    }

    public void release() {
        Log.d(TAG, "释放VideoPreparationManager资源");

        // stop is called only while the player is playing, and any exception from stop or release
        // is logged. The field is set to null in every case, so a second release skips it.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "释放MediaPlayer失败: " + e.getMessage());
            }
            mediaPlayer = null;
        }

        if (libVlc != null) {
            try {
                libVlc.release();
            } catch (Exception e) {
                Log.e(TAG, "释放LibVLC失败: " + e.getMessage());
            }
            libVlc = null;
        }

        // cancelled is left unchanged, so a release after cancel still keeps later initVlc calls
        // skipped.
        vlcInitialized.set(false);
        videoReady.set(false);
        playing.set(false);
        ready.set(false);
        preparing.set(false);
    }
}
