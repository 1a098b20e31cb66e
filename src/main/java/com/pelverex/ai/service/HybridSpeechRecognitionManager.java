/*
 * Runs one of two speech engines and switches between them: engine 1 (azureEngine) when it is
 * preferred and the network is validated, otherwise engine 2 (voskEngine). startRecognition
 * refreshes the network state, builds engine 1 only when the network is usable, registers a
 * network listener once, then picks and starts an engine. switchEngine stops the current engine
 * and starts the new one only while running is true. If engine 1 is missing or fails to start, the
 * manager falls back to engine 2, and when engine 2 cannot be built or started the error goes to
 * callback. Timed tasks on the main-thread Handler and the volatile flags carry the switch state;
 * release cancels those tasks, frees both engines and unregisters the listener.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelverex.ai.NetworkStateCallback;

import app.dispatch.TaskDispatcher;
import app.receiver.DispatchingReceiver;

public final class HybridSpeechRecognitionManager {
    public final Context context;

    public final Handler mainHandler;
    public final ConnectivityManager connectivityManager;
    /**
     * Posted on mainHandler; cancelPendingSwitch removes it before checking switchScheduled, and
     * release removes it too.
     */
    public final HybridSpeechTask timeoutTask =
            new HybridSpeechTask(this, 0);
    /**
     * Posted by scheduleDelayedSwitch with a 3000 ms delay; release removes it.
     */
    public final HybridSpeechTask delayedSwitchTask =
            new HybridSpeechTask(this, 1);

    /**
     * Receives onError when engine 2 cannot be built or started; it may be null, and every use
     * checks for that.
     */
    public CallbackDispatcher3 callback;


    public SpeechRecognitionService voskEngine;
    /**
     * Set only after voskEngine is built and given its result listener; startVoskEngine rebuilds
     * when this is false or the engine is null, and release clears it.
     */
    public boolean voskInitialized = false;

    public AzureSpeechRecognizer azureEngine;
    // 0 = none, 1 = Azure, 2 = Vosk
    public int currentEngine = 0;

    /**
     * startRecognition sets up networkCallback, or connectivityReceiver when the callback cannot
     * be used; networkListenerRegistered records a successful registration so this happens at most
     * once until release.
     */
    public NetworkStateCallback networkCallback;
    public DispatchingReceiver connectivityReceiver;
    public boolean networkAvailable = false;
    public boolean networkListenerRegistered = false;

    /**
     * Volatile so writes from other threads are seen; switchEngine starts the new engine only
     * while this is true, and release clears it first.
     */
    public volatile boolean running = false;

    /**
     * Engine 1 is chosen at start only while this is true; it starts false and cancelPendingSwitch
     * resets it.
     */
    public volatile boolean azurePreferred = false;
    public volatile boolean switchScheduled = false;
    public volatile long switchStartTime = 0;

    /**
     * Takes a Handler on the main looper and reads the network state once; ConnectivityManager may
     * be null, and refreshNetworkState and startRecognition both handle that.
     */
    public HybridSpeechRecognitionManager(Context context) {
        this.context = context;

        this.mainHandler = new Handler(Looper.getMainLooper());
        this.connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        refreshNetworkState();
    }

    /**
     * Removing before posting keeps at most one delayedSwitchTask queued: calls at 0 ms and 2000
     * ms give a single run at about 5000 ms.
     */
    public static void scheduleDelayedSwitch(HybridSpeechRecognitionManager manager) {
        manager.mainHandler.removeCallbacks(manager.delayedSwitchTask);
        manager.mainHandler.postDelayed(manager.delayedSwitchTask,
                3000L);
    }

    /**
     * Maps currentEngine codes to log labels; any other value, including 0, gives None.
     */
    public static String engineName(int engine) {
        switch (engine) {
            case 1: return "Azure";
            case 2: return "Vosk";
            default: return "None";
        }
    }

    /**
     * Unless a switch is scheduled, this only drops timeoutTask; otherwise it clears the switch
     * flags and, if engine 1 is current, moves to engine 2, which restarts only while running is
     * true.
     */
    public void cancelPendingSwitch() {
        mainHandler.removeCallbacks(timeoutTask);
        if (!switchScheduled) {
            return;
        }
        switchScheduled = false;
        switchStartTime = 0;
        azurePreferred = false;
        if (currentEngine == 1) {
            switchEngine(2);
        }
    }

    /**
     * An existing azureEngine is kept. If construction throws, azureEngine stays null, so
     * startRecognition picks engine 2 and startAzureEngine would fall back to it as well.
     */
    public void initAzureEngine() {
        if (azureEngine != null) {
            return;
        }

        try {
            azureEngine = new AzureSpeechRecognizer(context);

            Log.i("AzureSpeechRecognition", "setAllowBluetoothScoForRecognition=false");

            azureEngine.listener =
                    new PayloadHolder(this, 29);

            Log.d("HybridSpeechRecognition", "Azure引擎初始化完成");
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Azure引擎初始化失败: "),
                    "HybridSpeechRecognition");
        }
    }

    /**
     * Reads the atomic running flag of whichever engine currentEngine names; with 0, or with the
     * named engine missing, the result is false.
     */
    public boolean isEngineActive() {
        switch (currentEngine) {
            case 1:
                return azureEngine != null && azureEngine.running.get();
            case 2:
                return voskEngine != null && voskEngine.recognitionActive.get();
            default:
                return false;
        }
    }

    /**
     * The network counts as available only when the active network reports both INTERNET and
     * VALIDATED. A missing manager, missing capabilities or any exception all give false; for
     * example, connected Wi-Fi that has not passed validation gives false.
     */
    public void refreshNetworkState() {
        if (connectivityManager == null) {
            networkAvailable = false;
            return;
        }
        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager
                    .getNetworkCapabilities(activeNetwork);
            networkAvailable = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            networkAvailable = false;
        }
        Log.d("HybridSpeechRecognition",
                "网络状态刷新: available=" + networkAvailable);
    }

    /**
     * Returns at once if a receiver already exists; on success it marks networkListenerRegistered
     * so startRecognition will not register again.
     */
    public void registerConnectivityReceiver() {
        if (connectivityReceiver != null) {
            return;
        }
        connectivityReceiver = new DispatchingReceiver(this, 9);
        try {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
            networkListenerRegistered = true;
            Log.d("HybridSpeechRecognition",
                    "网络状态广播接收器已注册");
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e,
                    new StringBuilder("注册网络广播接收器失败: "),
                    "HybridSpeechRecognition");
        }
    }

    /**
     * running is cleared first so that no switch triggered during teardown restarts an engine.
     * stopCurrentEngine runs before destroy and release so each engine is stopped while still
     * live, and it leaves currentEngine at 0.
     */
    public void release() {
        running = false;

        mainHandler.removeCallbacks(delayedSwitchTask);
        mainHandler.removeCallbacks(timeoutTask);
        switchScheduled = false;
        switchStartTime = 0;

        stopCurrentEngine();

        if (azureEngine != null) {
            try {
                azureEngine.destroy();
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("释放Azure引擎失败: "),
                        "HybridSpeechRecognition");
            }
            azureEngine = null;
        }

        if (voskEngine != null) {
            try {
                voskEngine.release();
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("释放Vosk引擎失败: "),
                        "HybridSpeechRecognition");
            }
            voskEngine = null;
        }
        voskInitialized = false;

        // Unregister errors are ignored and the references are dropped either way; clearing
        // networkListenerRegistered lets the next startRecognition register again.
        if (networkCallback != null && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
            networkCallback = null;
        }
        if (connectivityReceiver != null) {
            try {
                context.unregisterReceiver(connectivityReceiver);
            } catch (Exception ignored) {
            }
            connectivityReceiver = null;
        }
        networkListenerRegistered = false;

        Log.d("HybridSpeechRecognition", "混合语音识别服务已释放");
    }

    /**
     * Dispatches on currentEngine; 0 starts nothing.
     */
    public void startCurrentEngine() {
        switch (currentEngine) {
            case 1:
                startAzureEngine();
                break;
            case 2:
                startVoskEngine();
                break;
        }
    }

    /**
     * A missing engine and a start exception both set currentEngine to 2 and start engine 2, so a
     * caller asking for engine 1 may end up on engine 2.
     */
    public void startAzureEngine() {
        if (azureEngine == null) {
            Log.e("HybridSpeechRecognition", "Azure引擎不可用，尝试Vosk");

            currentEngine = 2;
            startVoskEngine();
            return;
        }

        try {
            long t = SystemClock.elapsedRealtime();

            azureEngine.start2();
            long cost = SystemClock.elapsedRealtime() - t;
            Log.i("HybridSpeechRecognition",
                    "[引擎切换计时] Azure引擎启动完成, 耗时: "
                            + cost + "ms");
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e,
                    new StringBuilder("Azure引擎启动失败，切换到Vosk: "),
                    "HybridSpeechRecognition");

            currentEngine = 2;
            startVoskEngine();
        }
    }

    /**
     * Order matters: running is set before anything starts, the network is refreshed so the choice
     * below uses the current state, and engine 1 is built only when the network is usable.
     */
    public void startRecognition() {
        long t = SystemClock.elapsedRealtime();
        running = true;

        refreshNetworkState();

        if (networkAvailable) {
            initAzureEngine();
        }

        // Uses a NetworkCallback that asks for INTERNET; without a ConnectivityManager, or when
        // registration throws, it falls back to the connectivity broadcast receiver.
        if (!networkListenerRegistered) {
            if (connectivityManager == null) {
                Log.w("HybridSpeechRecognition", "ConnectivityManager不可用，使用广播监听");
                registerConnectivityReceiver();
            } else {
                android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                networkCallback = new NetworkStateCallback(this, 2);
                try {
                    connectivityManager.registerNetworkCallback(request, networkCallback);
                    networkListenerRegistered = true;
                    Log.d("HybridSpeechRecognition",
                            "NetworkCallback已注册");
                } catch (Exception e) {
                    Log.e("HybridSpeechRecognition",
                            "注册NetworkCallback失败: "
                                    + e.getMessage());
                    registerConnectivityReceiver();
                }
            }
        }

        // Engine 1 needs all three conditions: preferred, network available and built. For
        // example, azurePreferred true with no validated network gives engine 2.
        if (azurePreferred && networkAvailable && azureEngine != null) {
            currentEngine = 1;
        } else {
            currentEngine = 2;
        }

        Log.i("HybridSpeechRecognition",
                "[引擎切换计时] 启动识别，选择引擎: "
                        + engineName(currentEngine)
                        + " (网络="
                        + networkAvailable
                        + ")");
        startCurrentEngine();

        long cost = SystemClock.elapsedRealtime() - t;
        Log.i("HybridSpeechRecognition",
                "[引擎切换计时] 首次启动完成, 总耗时: "
                        + cost + "ms");
    }

    /**
     * Builds engine 2 lazily, then starts it. When building fails and no engine exists, callback
     * gets an error and nothing starts; a start exception is also passed to callback along with
     * its message.
     */
    public void startVoskEngine() {
        if (!voskInitialized || voskEngine == null) {
            try {
                voskEngine = new SpeechRecognitionService(context, 0.0f);
                Log.i("SpeechRecognitionService", "setAllowBluetoothScoForRecognition=false");

                voskEngine.resultListener =
                        new TaskDispatcher(this, 27);

                voskInitialized = true;
                Log.d("HybridSpeechRecognition", "Vosk引擎初始化完成");
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Vosk引擎初始化失败: "),
                        "HybridSpeechRecognition");
            }
        }

        if (voskEngine == null) {
            Log.e("HybridSpeechRecognition", "Vosk引擎不可用");
            if (callback != null) {
                callback.onError("语音识别引擎均不可用");
            }
            return;
        }

        try {
            long t = SystemClock.elapsedRealtime();
            voskEngine.startRecognition();
            long cost = SystemClock.elapsedRealtime() - t;
            Log.i("HybridSpeechRecognition",
                    "[引擎切换计时] Vosk引擎启动完成, 耗时: "
                            + cost + "ms");
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Vosk引擎启动失败: "),
                    "HybridSpeechRecognition");
            if (callback != null) {
                callback.onError("离线引擎启动失败: "
                        + e.getMessage());
            }
        }
    }

    /**
     * A failed stop is only reported; currentEngine is reset to 0 in every case, which
     * switchEngine relies on before it assigns the new code.
     */
    public void stopCurrentEngine() {
        switch (currentEngine) {
            case 1:
                stopAzureEngine();
                break;
            case 2:
                if (voskEngine != null) {
                    try {
                        long t = SystemClock.elapsedRealtime();
                        voskEngine.stopCapture();
                        long cost = SystemClock.elapsedRealtime() - t;
                        Log.i("HybridSpeechRecognition",
                                "[引擎切换计时] Vosk引擎停止完成, 耗时: "
                                        + cost + "ms");
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("停止Vosk引擎失败: "),
                                "HybridSpeechRecognition");
                    }
                }
                break;
        }
        currentEngine = 0;
    }

    public void stopAzureEngine() {
        if (azureEngine != null) {
            try {
                long t = SystemClock.elapsedRealtime();
                azureEngine.stop();
                long cost = SystemClock.elapsedRealtime() - t;
                Log.i("HybridSpeechRecognition",
                        "[引擎切换计时] Azure引擎停止完成, 耗时: "
                                + cost + "ms");
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("停止Azure引擎失败: "),
                        "HybridSpeechRecognition");
            }
        }
    }

    /**
     * Stops the current engine, records newEngine, and starts it only while running; when not
     * running, the call just stores the choice for a later startCurrentEngine. The stop, start and
     * total times are logged with both engine labels.
     */
    public void switchEngine(int newEngine) {
        int oldEngine = currentEngine;

        long switchT = SystemClock.elapsedRealtime();

        long stopT = SystemClock.elapsedRealtime();
        stopCurrentEngine();
        long stopCost = SystemClock.elapsedRealtime() - stopT;

        currentEngine = newEngine;

        long startT = SystemClock.elapsedRealtime();
        if (running) {
            startCurrentEngine();
        }
        long startCost = SystemClock.elapsedRealtime() - startT;

        long totalCost = SystemClock.elapsedRealtime() - switchT;

        String oldName = engineName(oldEngine);
        String newName = engineName(newEngine);
        StringBuilder builder = new StringBuilder("[引擎切换计时] ");
        builder.append(oldName);
        builder.append(" → ");
        builder.append(newName);
        builder.append(" | 停止耗时: ");
        builder.append(stopCost);
        androidx.recyclerview.widget.TextHelpers.j(startCost, "ms | 启动耗时: ",
                "ms | 总切换耗时: ", builder);
        Log.i("HybridSpeechRecognition", builder.append(totalCost).append("ms").toString());
    }

}
