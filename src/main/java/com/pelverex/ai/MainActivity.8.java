/*
 * Keeps the app's link to an external device and the phone's Wi-Fi in step with each other.
 * Connection readiness is shown through the status text and audio warning banner, and a classic
 * Bluetooth status receiver is registered once. The activity moves the process onto the device's
 * Wi-Fi hotspot and can later unbind it or rejoin the saved original network. Live-video
 * preparation polls the device for its AP info through delayed tasks on commandHandler. Three
 * main-looper handlers keep command, retransmit and transfer-state tasks apart, so each reset
 * method can clear only its own group with removeCallbacksAndMessages(null).
 */
package com.pelverex.ai;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.VideoPreparationManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.ConnectionState;
import receiver.PayResultReceiver;
import schedule.AttemptRunnable;
import com.pelverex.ai.AudioFragmentTask;
import websocket.DialogSuppressionReleaseTask;

public class MainActivity extends AppCompatActivity {

    private BleConnectionManager bleConnectionManager;
    private LinearLayout layoutAudioWarningBanner;
    private TextView tvConnectionStatus;

    /**
     * Set only after registerReceiver succeeds, so repeat calls are no-ops and a failed
     * registration is tried again on the next call.
     */
    private boolean classicBluetoothReceiverRegistered = false;
    private final android.content.BroadcastReceiver classicBluetoothStatusReceiver = new PayResultReceiver(this, 6);

    // ==================== WiFi状态恢复相关 ====================
    /**
     * 原始WiFi SSID，用于断开热点后恢复原WiFi连接
     */
    private String mOriginalWifiSsid = null;
    /**
     * -1 means no id was recorded; the lookup then relies on the SSID match against
     * mOriginalWifiSsid.
     */
    private int mOriginalWifiNetworkId = -1;

    /** 当前绑定进程的设备WiFi网络 */
    @Nullable
    private Network mDeviceWifiNetwork;
    /** 当前注册的设备WiFi网络回调（用于 unregisterNetworkCallback） */
    @Nullable
    private ConnectivityManager.NetworkCallback mDeviceWifiNetworkCallback;
    /** 当前活跃的设备WiFi SSID（配套 mDeviceWifiNetwork 使用） */
    @Nullable
    private String mActiveDeviceWifiSsid;

    // ==================== 音频传输相关 ====================
    private PieceTracker fileUploadManager;
    /**
     * 命令发送 Handler
     */
    private final android.os.Handler commandHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    // ==================== 录音模块相关 ====================
    /** 传输后丢包补发调度 Handler */
    private final android.os.Handler fileRetransmitHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * 当前丢包补发轮次
     */
    private int mMissingPacketRetryRound = 0;
    /**
     * 是否正在执行丢包补发
     */
    private boolean mMissingPacketRetryInProgress = false;
    /**
     * 当前丢包补发的句柄
     */
    private byte mMissingPacketRetryHandle = 0x00;
    /**
     * 当前丢包补发轮次开始时已收到的包数
     */
    private int mMissingPacketRetryRoundStartReceivedCount = 0;
    /**
     * 当前文件是否已经下发过传输结束命令
     */
    private boolean mCurrentFileTransferEndDispatched = false;
    /**
     * 等待传输结束确认的重试轮数
     */
    private int mPendingTransferEndRetryCount = 0;
    /**
     * Holds delayed transfer-state tasks; resetFileTransferState drops all of them at once.
     */
    private final android.os.Handler fileTransferStateHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * 读取 HttpURLConnection 的响应体内容，兼容成功与错误流。
     */
    private String readResponseBody(java.net.HttpURLConnection conn) throws java.io.IOException {
        // getInputStream throws IOException on an HTTP error status, so the error stream is read
        // instead and error bodies are still returned.
        java.io.InputStream inputStream = null;
        try {
            inputStream = conn.getInputStream();
        } catch (java.io.IOException ignored) {
            inputStream = conn.getErrorStream();
        }

        // A missing error stream yields an empty string rather than null.
        if (inputStream == null) {
            return "";
        }

        StringBuilder response = new StringBuilder();
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(inputStream, java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }

    /**
     * 读取流并限制最大字节数。
     *
     * @param inputStream 输入流
     * @param maxBytes    最大允许读取字节数
     * @return 流对应的字节数组
     * @throws java.io.IOException 当读取失败或超过上限时抛出
     */
    private byte[] readStreamToByteArray(java.io.InputStream inputStream, int maxBytes)
            throws java.io.IOException {
        java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        // The running total is checked before each chunk is written. With maxBytes 10000, reads of
        // 8192 and 8192 reach 16384 and throw before the second chunk is kept. A stream of exactly
        // maxBytes passes. The stream is not closed here.
        while ((read = inputStream.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new java.io.IOException("图像数据超过上限: " + total);
            }
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }



    /**
     * 按已保存的原始WiFi配置恢复连接。
     * <p>
     * 这里只负责基于历史networkId或SSID重新enable并reconnect，
     * 不在该方法内部反向查询当前SSID。
     */
    private boolean reconnectToOriginalWifiConfiguredNetwork() {
        // The saved-configuration path runs only below API 29; at 29 and above this always returns
        // false.
        if (Build.VERSION.SDK_INT >= 29) {
            return false;
        }

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            if (!wifiManager.isWifiEnabled()) {
                // The result of turning Wi-Fi on is not checked; the lookup continues either way.
                wifiManager.setWifiEnabled(true);
            }

            java.util.List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
            if (configured == null || configured.isEmpty()) {
                return false;
            }

            Integer targetNetworkId = null;
            for (WifiConfiguration config : configured) {
                String configSsid = config.SSID;
                // Configured SSIDs are usually stored in quotes, so "\"Home\"" becomes Home before
                // it is compared with the unquoted saved SSID.
                if (configSsid != null && configSsid.startsWith("\"") && configSsid.endsWith("\"")) {
                    configSsid = configSsid.substring(1, configSsid.length() - 1);
                }
                // The first configuration matching either the saved id or the SSID wins. An id
                // match earlier in the list can therefore take precedence over an SSID match.
                boolean matchById = config.networkId == mOriginalWifiNetworkId;
                boolean matchBySsid = mOriginalWifiSsid != null && mOriginalWifiSsid.equals(configSsid);
                if (matchById || matchBySsid) {
                    targetNetworkId = config.networkId;
                    break;
                }
            }

            if (targetNetworkId == null) {
                return false;
            }

            boolean enableSuccess = wifiManager.enableNetwork(targetNetworkId, true);
            boolean reconnectSuccess = wifiManager.reconnect();
            Log.d("MainActivity", "恢复原WiFi已保存配置结果 - networkId=" + targetNetworkId
                    + ", enabled=" + enableSuccess + ", reconnected=" + reconnectSuccess);
            // True when either call reports success, which shows the request was accepted, not
            // that the link is up.
            return enableSuccess || reconnectSuccess;
        } catch (Exception e) {
            Log.e("MainActivity", "恢复已保存WiFi配置失败: " + e.getMessage());
            return false;
        }
    }
    /**
     * WebSocket 重连延迟
     */
    private static final long WEBSOCKET_RECONNECT_DELAY_MS = 2000;
    
    /**
     * 延迟重连 WebSocket。
     */
    private void reconnectWebSocketAfterDelay() {
        // A new main-looper handler is created on each call; AudioFragmentTask(7) runs after
        // WEBSOCKET_RECONNECT_DELAY_MS (2000 ms).
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(new AudioFragmentTask(7),
                WEBSOCKET_RECONNECT_DELAY_MS);
    }

    // 根据连接就绪状态刷新状态文字与音频警告条
    private void refreshConnectionReadinessUi() {
        // Returns without touching the UI while views or the manager are absent or wifiSwitching
        // is set, so the previous status text stays in place during a switch.
        if (tvConnectionStatus == null || bleConnectionManager == null || bleConnectionManager.wifiSwitching) return;
        ConnectionState state = AppUtils.getConnectionState(bleConnectionManager, App.getInstance().getSystemBluetoothManager());
        if (state == ConnectionState.AUDIO_NOT_READY) {
            setBleStatus("音频未就绪", R.color.warn_orange);
        } else if (state == ConnectionState.READY) {
            setBleStatus("已连接", R.color.success_green);
        } else {
            setBleStatus("未连接", R.color.text_gray);
        }
        // Only AUDIO_NOT_READY shows the banner; READY and any other state hide it.
        boolean audioNotReady = state == ConnectionState.AUDIO_NOT_READY;
        if (layoutAudioWarningBanner != null) {
            layoutAudioWarningBanner.setVisibility(audioNotReady ? View.VISIBLE : View.GONE);
        }
        if (audioNotReady) {
            // 音频未就绪时提示弹窗；就绪后重置警告标志
            maybeShowAudioNotReadyDialog();
        } else {
            App.getInstance().setAudioNotReadyWarned(false);
        }
    }

    /**
     * 动态注册经典蓝牙状态广播。
     * <p>
     * 在 API 33+ 上以非导出方式注册。
     */
    private void registerClassicBluetoothStatusReceiver() {
        // Makes registration idempotent, so the same receiver instance is never registered twice.
        if (classicBluetoothReceiverRegistered) {
            return;
        }
        android.content.IntentFilter receiverFilter = new android.content.IntentFilter();
        receiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Headset and A2DP profile connection-state actions are added as literal action strings.
        receiverFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        receiverFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        try {
            // From API 33 a receiver flag is passed; RECEIVER_NOT_EXPORTED limits delivery to the
            // system and this app.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(classicBluetoothStatusReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(classicBluetoothStatusReceiver, receiverFilter);
            }
            classicBluetoothReceiverRegistered = true;
            Log.d("MainActivity", "经典蓝牙状态广播注册成功");
        } catch (Exception e) {
            Log.e("MainActivity", "经典蓝牙状态广播注册失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解除进程与设备WiFi网络的绑定，并注销设备WiFi网络回调
     */
    private void releaseDeviceWifiNetworkBinding() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // The process is unbound first, so traffic returns to the default network even if
            // unregistering the callback fails below.
            cm.bindProcessToNetwork(null);
            Log.d("MainActivity", "已解绑进程网络，恢复系统默认网络路由");
            ConnectivityManager.NetworkCallback callback = this.mDeviceWifiNetworkCallback;
            if (callback != null) {
                try {
                    cm.unregisterNetworkCallback(callback);
                    Log.d("MainActivity", "已注销设备WiFi网络回调");
                } catch (IllegalArgumentException e) {
                    Log.w("MainActivity", "设备WiFi网络回调已被移除: " + e.getMessage());
                }
                this.mDeviceWifiNetworkCallback = null;
            }
            // The network and SSID fields are cleared even when no callback was stored.
            mDeviceWifiNetwork = null;
            mActiveDeviceWifiSsid = null;
        } catch (Exception e) {
            Log.e("MainActivity", "释放设备WiFi绑定失败: " + e.getMessage());
        }
    }

    /**
     * 延迟 1 秒后解除实时录像 WebSocket 弹窗抑制
     */
    private void releaseRealtimeVideoWebSocketDialogSuppressionAfterReconnect() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs DialogSuppressionReleaseTask once, 1000 ms from now, on a fresh main-looper
        // handler.
        handler.postDelayed(new DialogSuppressionReleaseTask(this, handler), 1000L);
    }

    /**
     * 实时录像准备：向设备请求AP信息，超过最大次数后放弃
     */
    private void requestVideoPreparationWifiInfo(int attempt, int maxAttempts) {
        // Cancellation is checked at the start of every attempt, including ones scheduled later,
        // so a cancel stops the chain at the next step.
        if (VideoPreparationManager.getInstance().userCancelled.get()) {
            Log.d("MainActivity", "实时录像准备: 用户已取消，跳过获取设备AP信息");
            return;
        }
        // With maxAttempts 3, attempts 1 to 3 send requests and attempt 4 tears down. The teardown
        // clears the AP-info callback, closes the dialog, lifts BLE Wi-Fi protection and dialog
        // suppression, then posts MainActivityTask 14 to the UI thread.
        if (attempt > maxAttempts) {
            setWifiApInfoCallback(null);
            dismissPreparationDialog();
            disableBleWifiProtection();
            setRealtimeVideoWebSocketDialogSuppressed(false);
            Log.w("MainActivity", "实时录像准备: 获取设备WiFi信息超时，请检查设备AP是否已启动");
            runOnUiThread(new MainActivityTask(this, 14));
            return;
        }
        // The first attempt only asks for the SSID; later attempts re-send the AP enable control
        // first.
        if (attempt > 1) {
            sendWifiApControl(true);
        }
        updatePreparationDialog("正在连接设备....", "正在连接设备....");
        Log.d("MainActivity", "实时录像准备: 开始第" + attempt + "次获取设备AP信息");
        sendGetWifiApSsid();
        // Two delayed tasks go on commandHandler: MainActivityTask 15 at 700 ms, and an
        // AttemptRunnable carrying attempt and maxAttempts at 3500 ms.
        commandHandler.postDelayed(new MainActivityTask(this, 15), 700L);
        commandHandler.postDelayed(new AttemptRunnable(this, attempt, maxAttempts, 2), 3500L);
    }

    /**
     * Android 10+ 专用：使用 NetworkSpecifier 连接
     */
    @TargetApi(android.os.Build.VERSION_CODES.Q)
    private boolean requestWifiNetworkSpecifier(
            ConnectivityManager cm,
            WifiManager wifiManager,
            String ssid,
            String password,
            boolean waitForAvailable,
            boolean hiddenSsid) {

        // These values are shared with WifiNetworkCallback, which reports from a different thread,
        // hence the atomics. The count-1 latch is released by the first signal the callback gives.
        java.util.concurrent.atomic.AtomicBoolean networkAvailable = new java.util.concurrent.atomic.AtomicBoolean(false);
        java.util.concurrent.atomic.AtomicBoolean networkUnavailable = new java.util.concurrent.atomic.AtomicBoolean(false);
        java.util.concurrent.atomic.AtomicReference<android.net.Network> networkHandle = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

        WifiNetworkSpecifier.Builder specifierBuilder = ApiCompat.newWifiSpecifierBuilder()
                .setSsid(ssid)
                .setWpa2Passphrase(password);
        if (hiddenSsid) {
            specifierBuilder.setIsHiddenSsid(true);
        }
        WifiNetworkSpecifier wifiNetworkSpecifier = specifierBuilder.build();

        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(wifiNetworkSpecifier);
        // When waiting for the device network, the INTERNET capability is removed so a hotspot
        // without internet access can still satisfy the request.
        if (waitForAvailable) {
            networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

        // The callback receives the handle, both flags and the latch, and fills them in; this
        // method only reads them after the wait.
        WifiNetworkCallback networkCallback = new WifiNetworkCallback(
                this, ssid, waitForAvailable, hiddenSsid, cm,
                networkHandle, networkAvailable, latch, networkUnavailable
        );

        boolean success = false;
        try {
            cm.requestNetwork(networkRequestBuilder.build(), networkCallback);

            // 隐藏热点等待 45s，普通热点等待 40s
            long timeoutSeconds = hiddenSsid ? 45L : 40L;
            // The calling thread is blocked for up to 45 s (hidden SSID) or 40 s. A timeout is
            // only logged, and the flags are still examined afterwards.
            boolean receivedCallback = latch.await(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
            if (!receivedCallback) {
                Log.w("MainActivity", "方法1 - 等待网络回调超时: " + ssid + ", hiddenSsid=" + hiddenSsid);
            }
            if (networkAvailable.get()) {
                // Up to 6 checks spaced 500 ms apart give the reported SSID about 3 s to catch up
                // after onAvailable.
                for (int i = 0; i < 6; i++) {
                    if (isCurrentWifiMatched(ssid) || (waitForAvailable && isDeviceWifiNetworkActive(ssid))) {
                        WifiInfo verifyInfo = wifiManager.getConnectionInfo();
                        Log.d("MainActivity", "方法1 - WiFi连接成功 - 当前SSID: " + (verifyInfo != null ? verifyInfo.getSSID() : "null") + ", 网络ID: " + (verifyInfo != null ? verifyInfo.getNetworkId() : -1));
                        success = true;
                        break;
                    }
                    Log.d("MainActivity", "方法1 - 已收到onAvailable，等待SSID同步，第" + (i + 1) + "次检查");
                    Thread.sleep(500);
                }
                // If the SSID never matches but a Network handle was delivered, the connection is
                // still counted as successful.
                if (!success && networkHandle.get() != null) {
                    if (waitForAvailable) {
                        Log.w("MainActivity", "方法1 - 已收到onAvailable但SSID未同步，按设备WiFi连接成功处理: " + ssid);
                    } else {
                        Log.d("MainActivity", "方法1 - 已收到onAvailable回调，按连接成功处理: " + ssid);
                    }
                    success = true;
                }
            } else if (networkUnavailable.get()) {
                Log.w("MainActivity", "方法1 - 系统返回目标WiFi不可用: " + ssid + ", hiddenSsid=" + hiddenSsid);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "方法1请求网络失败: " + e.getMessage(), e);
        } finally {
            // 设备WiFi连接成功时保留网络回调，维持网络绑定
            if (!success || !waitForAvailable) {
                try {
                    cm.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    Log.w("MainActivity", "方法1 - 网络回调已移除: " + e.getMessage());
                }
                // When a failed device connection left this callback recorded as the active device
                // callback, the stored network, callback and SSID are cleared so no stale binding
                // remains.
                if (!success && waitForAvailable && networkCallback == mDeviceWifiNetworkCallback) {
                    mDeviceWifiNetworkCallback = null;
                    mDeviceWifiNetwork = null;
                    mActiveDeviceWifiSsid = null;
                }
            }
        }

        // Logs the outcome only; the return value alone tells callers whether to try another
        // route.
        if (success) {
            Log.d("MainActivity", hiddenSsid ? "方法1 - 隐藏热点重试成功" : "方法1 - 普通热点连接成功");
        } else if (hiddenSsid) {
            Log.w("MainActivity", "方法1 - 隐藏热点重试失败: " + ssid);
        }
        return success;
    }

    /**
     * 重置文件传输状态。
     */
    private void resetFileTransferState() {
        // Skipped when no upload tracker exists; the flags and handler are reset regardless.
        if (fileUploadManager != null) {
            fileUploadManager.reset();
        }
        // Cleared so the next file can dispatch its own transfer-end command.
        mCurrentFileTransferEndDispatched = false;
        // 退出 BLE 文件传输状态
        setBleFileTransferActive(false, "reset_file_transfer_state");
        // 清除文件传输状态相关的延迟任务
        fileTransferStateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 重置丢包补发状态机
     */
    private void resetMissingPacketRetransmissionState() {
        // Returns every retry counter and flag to its starting value before pending retransmit
        // tasks are dropped, so no later round starts from old counts.
        mMissingPacketRetryRound = 0;
        mMissingPacketRetryInProgress = false;
        mMissingPacketRetryHandle = 0x00;
        mMissingPacketRetryRoundStartReceivedCount = 0;
        mPendingTransferEndRetryCount = 0;
        // Removes every pending task on fileRetransmitHandler, including any scheduled retry
        // round.
        fileRetransmitHandler.removeCallbacksAndMessages(null);
        // 同时取消文件传输空闲看门狗
        cancelFileTransferIdleWatchdog();
    }

}
