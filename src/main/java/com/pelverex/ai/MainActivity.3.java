/*
 * Part of the main activity, covering the phone-to-glasses WiFi hand-off, device disk-capacity
 * lookup, and BLE file-import interruption handling. A WiFi switch goes through a permission gate,
 * then joins a single network by disabling all others and polling until the SSID appears.
 * `finishWifiRestoreFlow` later clears the WebSocket switching flag and restores dialog
 * suppression and BLE protection. `mWifiConnectionStateLock` guards both the
 * connection-in-progress fields and the disk-capacity throttle fields. Capacity values are found
 * by a depth-first search of a JSON tree or by a regex over plain text. The static `dispatch*`
 * methods only forward to instance methods.
 */
package com.pelverex.ai;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.DiagnosticLog;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.ConnectionState;
import compat.PermissionChecker;
import app.audio.ui.FileFragment;
import files.FileFragmentTask;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code passed to `AppUtils.requestPermissions` for the device WiFi permissions, so a
     * result can be matched to this request.
     */
    private static final int REQUEST_DEVICE_WIFI_PERMISSIONS = 1002;
    /**
     * Fallback device API used when no WiFi operation API has been recorded; both
     * `getDeviceApiBaseUrl` and `getDeviceWifiProbeUrl` derive from it.
     */
    private static final String DEFAULT_FILE_LIST_API_URL = "http://192.168.96.1/api/glass/file-list";

    private BleConnectionManager bleConnectionManager;
    private PieceTracker fileUploadManager;
    private String mConnectingWifiSsid;
    /**
     * Last URL and time of a disk-capacity fetch; read and written only under
     * `mWifiConnectionStateLock` to throttle repeated fetches of the same address.
     */
    private String mLastDiskCapacityApi;
    private long mLastDiskCapacityFetchAtMs = 0L;
    private String mLatestWifiOperationApi;
    /**
     * Pending connection data cached while permissions are requested; `failPendingWifiConnection`
     * reads both fields before clearing them.
     */
    private ChatCallback mPendingWifiConnectionCallback;
    private String mPendingWifiSsid;
    private SwitchCompat switchAzureManual;
    private TextView tvAzureManualStatus;
    private int sequenceNumber = 0;
    private boolean mWifiRestoreFailurePromptShown = false; // 原WiFi恢复失败提示是否已显示
    /**
     * Guards `mWifiConnectionInProgress`, `mConnectingWifiSsid` and the disk-capacity throttle
     * fields, which are touched from background threads.
     */
    private final Object mWifiConnectionStateLock = new Object();
    private boolean mWifiConnectionInProgress = false;
    private boolean isNavigatingWithinApp = false;
    /**
     * Reset to false when an import is interrupted, so the end of the resumed transfer can be
     * dispatched again.
     */
    private boolean mCurrentFileTransferEndDispatched = false;

    /**
     * Blocks the calling thread for up to about 10 s (5 checks, 2 s apart), so it must not run on
     * the main thread. Returns true only once the current SSID contains the wanted one. An
     * exception, including an interrupt during sleep, is logged and yields false.
     */
    private boolean enableAndConnectToNetwork(WifiManager wifiManager, int netId, String ssid) {
        try {
            // Every saved network is disabled first, so the system cannot fall back to another
            // saved network while the target is joining.
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration configuration : configuredNetworks) {
                    wifiManager.disableNetwork(configuration.networkId);
                }
            }
            boolean enableResult = wifiManager.enableNetwork(netId, true);
            Log.d(TAG, "启用网络结果 - netId: " + netId + ", enableResult: " + enableResult);
            if (enableResult) {
                // 每2秒检查一次，共5次
                int attempt = 0;
                while (attempt < 5) {
                    Thread.sleep(2000L);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        String currentSsid = connectionInfo.getSSID();
                        // `contains` is used rather than `equals` because `WifiInfo.getSSID()`
                        // normally returns the name wrapped in double quotes.
                        if (currentSsid != null && currentSsid.contains(ssid)) {
                            Log.d(TAG, "WiFi连接成功 - 当前SSID: " + currentSsid + ", 网络ID: "
                                    + connectionInfo.getNetworkId());
                            return true;
                        }
                    }
                    attempt++;
                    Log.d(TAG, "第" + attempt + "次连接检查，等待连接建立...");
                }
                Log.d(TAG, "WiFi连接超时，未能在10秒内建立连接");
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启用网络异常: "), "MainActivity");
        }
        return false;
    }

    /**
     * Clears the in-progress flag and target SSID together under the lock, so other threads never
     * see one cleared without the other.
     */
    private void endWifiConnectionAttempt() {
        synchronized (mWifiConnectionStateLock) {
            mWifiConnectionInProgress = false;
            mConnectingWifiSsid = null;
        }
    }

    /**
     * Returns true when the caller may connect now: either the request is not for device WiFi, or
     * the permissions are already held. On false, the connection has been cached and a permission
     * request started, so the caller must stop and wait for the retry.
     */
    private boolean ensureDeviceWifiPermissions(String ssid, String password, ChatCallback callback, boolean isDeviceWifiRequest) {
        if (!isDeviceWifiRequest || hasDeviceWifiConnectPermissions()) {
            return true;
        }

        cachePendingWifiConnection(ssid, password, callback, true);
        java.util.List<String> permissions = new java.util.ArrayList<>();
        // On API 33+ only `NEARBY_WIFI_DEVICES` is needed. Below that, fine location is needed
        // instead, and on API 31–32 coarse location is asked for alongside it.
        if (Build.VERSION.SDK_INT >= 33) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            }
        } else if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 31
                    && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!permissions.isEmpty()) {
            // The request is shown from the current foreground activity when it is still alive;
            // otherwise this activity is used.
            Activity hostActivity = App.getInstance().getCurrentActivity();
            if (hostActivity == null || hostActivity.isFinishing()) {
                hostActivity = this;
            }
            Log.d(TAG, "设备WiFi权限不足，请求权限后重试连接, host=" + hostActivity.getClass().getSimpleName());
            AppUtils.requestPermissions(
                    hostActivity,
                    permissions.toArray(new String[0]),
                    REQUEST_DEVICE_WIFI_PERMISSIONS,
                    new MainActionRunnable(this, 20)
            );
            return false;
        }
        return true;
    }

    /**
     * Any state other than `DISCONNECTED` lets the action proceed. Otherwise a dialog naming the
     * blocked action is shown and false is returned.
     */
    private boolean ensureGlassesConnected(String action) {
        if (AppUtils.getConnectionState(bleConnectionManager, App.getInstance().getSystemBluetoothManager())
                != ConnectionState.DISCONNECTED) {
            return true;
        }
        Log.w(TAG, "智能眼镜未连接，拦截操控页操作: " + action);
        AppUtils.showConfirmDialog(this, "智能眼镜未连接",
                "请先将眼镜开机，并返回首页重新连接后再" + action + "。",
                "去连接", new MainActionRunnable(this, 19), null, null);
        return false;
    }

    public static void dispatchCreateClickPrimary(MainActivity activity, View view) {
        activity.handleCreateClickPrimary(view);
    }

    public static void dispatchClearPendingPhotoTransferInterrupt(MainActivity activity) {
        activity.clearPendingPhotoTransferInterrupt();
    }

    private void failPendingWifiConnection(String reason) {
        // Both fields are copied to locals before `clearPendingWifiConnection` resets them, so the
        // callback still gets the SSID. Nothing is reported unless both a callback and an SSID
        // were pending.
        String mPendingWifiSsid = this.mPendingWifiSsid;
        ChatCallback mPendingWifiConnectionCallback = this.mPendingWifiConnectionCallback;
        clearPendingWifiConnection();
        if (mPendingWifiConnectionCallback != null && mPendingWifiSsid != null) {
            AppLogger.logWithPrefix("设备WiFi连接未继续: ", reason, "MainActivity");
            mPendingWifiConnectionCallback.onWifiConnectionFailed(mPendingWifiSsid, reason);
        }
    }

    private void fetchAndLogDiskCapacity(String apiUrl) {
        String diskCapacityApi = normalizeDiskCapacityApiUrl(apiUrl);
        if (diskCapacityApi == null || diskCapacityApi.isEmpty()) {
            DiagnosticLog.append2("0x0909", "磁盘容量API地址无效，跳过解析");
            return;
        }

        long now = System.currentTimeMillis();
        // The check and the update happen in one synchronized block, so two threads asking for the
        // same URL within 1200 ms cannot both start a fetch. For example, calls at t=0 and t=800
        // ms fetch once, and a call at t=1300 ms fetches again.
        synchronized (mWifiConnectionStateLock) {
            // 同一地址短时间内不重复拉取
            if (diskCapacityApi.equals(mLastDiskCapacityApi)
                    && (now - mLastDiskCapacityFetchAtMs) < 1200L) {
                return;
            }
            mLastDiskCapacityApi = diskCapacityApi;
            mLastDiskCapacityFetchAtMs = now;
        }

        DiagnosticLog.append2("DISK", "开始拉取容量: " + diskCapacityApi);
        // The network fetch runs on its own named thread, keeping I/O off the caller's thread.
        new Thread(new MainActivityTask2(
                this, diskCapacityApi, 1), "disk-capacity-fetch"
        ).start();
    }

    /**
     * `label` is inserted into the pattern unescaped, so it acts as a regex (for example an
     * alternation `a|b`). Up to 12 non-digits may sit between label and number, and only the first
     * match is used. For example, "Total: 32.5 GB" with label "total" passes "32.5 GB" to
     * `parseCapacityNumber`. Returns -1 when nothing matches.
     */
    private long findCapacityInText(String text, String label) {
        Matcher matcher = Pattern.compile("(" + label
                        + ")[^0-9]{0,12}([0-9]+(?:\\.[0-9]+)?\\s*[KMGTP]?i?B?)",
                Pattern.CASE_INSENSITIVE).matcher(text);
        if (matcher.find()) {
            return parseCapacityNumber(matcher.group(2));
        }
        return -1;
    }

    /**
     * Depth-first search of a JSON tree. Returns the first non-negative value whose key contains
     * any keyword (case-insensitive), or -1 when none is found. Scalars end the recursion with -1.
     */
    private long findCapacityValue(Object node, String[] keywords) {
        if (node == null) {
            return -1;
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONArray nameList = object.names();
            if (nameList == null) {
                return -1;
            }

            for (int i = 0; i < nameList.length(); i++) {
                String key = nameList.optString(i, "").toLowerCase(Locale.ROOT);
                Object rawValue = object.opt(nameList.optString(i, ""));

                for (String keyword : keywords) {
                    if (key.contains(keyword.toLowerCase(Locale.ROOT))) {
                        long parsed = parseCapacityNumber(rawValue);
                        if (parsed >= 0) {
                            return parsed;
                        }
                        // After the first matching keyword, the remaining keywords are skipped
                        // even if parsing failed. The value is still searched below, so an object
                        // under a matching key can hold the number.
                        break;
                    }
                }

                long nested = findCapacityValue(rawValue, keywords);
                if (nested >= 0) {
                    return nested;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                long nested = findCapacityValue(array.opt(i), keywords);
                if (nested >= 0) {
                    return nested;
                }
            }
        }
        return -1;
    }

    /**
     * Searches child fragment managers recursively and returns the first `FileFragment` that is
     * added and not detached, or null.
     */
    private FileFragment findFileFragmentInManager(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment == null) {
                continue;
            }
            if (fragment instanceof FileFragment && fragment.isAdded() && !fragment.isDetached()) {
                return (FileFragment) fragment;
            }
            FileFragment childFileFragment = findFileFragmentInManager(fragment.getChildFragmentManager());
            if (childFileFragment != null) {
                return childFileFragment;
            }
        }
        return null;
    }

    // 从末尾查找JPEG结束标记 FF D9，返回D9所在下标
    private int findJpegEnd(byte[] data) {
        // Scanning starts at `length - 2` so that `data[i + 1]` stays in bounds; arrays shorter
        // than 2 bytes return -1 at once. For example, bytes FF D8 00 00 FF D9 return 5.
        for (int i = data.length - 2; i >= 0; i--) {
            if ((data[i] & 0xff) == 0xFF) {
                int next = i + 1;
                if ((data[next] & 0xff) == 0xD9) {
                    return next;
                }
            }
        }
        return -1;
    }

    // 查找JPEG起始标记 FF D8
    private int findJpegStart(byte[] data) {
        // Returns the index of the FF byte. For example, 00 FF D8 returns 1.
        for (int i = 0; i < data.length - 1; i++) {
            if ((data[i] & 0xff) == 0xFF && (data[i + 1] & 0xff) == 0xD8) {
                return i;
            }
        }
        return -1;
    }

    private void finishAzureManualCountdown(String statusText) {
        cancelAzureManualCountdown();
        // The views may still be null, so each update is guarded; the countdown is cancelled
        // before the switch is unchecked.
        if (switchAzureManual != null) {
            switchAzureManual.setChecked(false);
        }
        if (tvAzureManualStatus != null) {
            tvAzureManualStatus.setText(statusText);
        }
    }

    /**
     * Always clears the WebSocket WiFi-switching flag first and disables BLE WiFi protection last.
     * The failure prompt is shown at most once per activity instance, and only when the original
     * WiFi was not restored and no device API reconnect follows.
     */
    private void finishWifiRestoreFlow(boolean shouldReconnectDeviceWifiApi, boolean wasRestored) {
        EnhancedWebSocketManager ws = App.getInstance().getEnhancedWebSocketManager();
        if (ws != null) {
            ws.setWifiSwitching(false);
            Log.d(TAG, "已清除WiFi切换标志");
        }

        if (wasRestored) {
            Log.d(TAG, "已恢复原WiFi连接");
        } else if (!shouldReconnectDeviceWifiApi) {
            Log.w(TAG, "原WiFi未恢复，请手动连接原WiFi");
            if (!mWifiRestoreFailurePromptShown) {
                mWifiRestoreFailurePromptShown = true;
                runOnUiThread(new MainActionRunnable(this, 13));
            }
        }

        // When reconnecting to the device API, dialog suppression is lifted only after the
        // reconnect; otherwise it is lifted immediately.
        if (shouldReconnectDeviceWifiApi) {
            reconnectWebSocketAfterDelay();
            releaseRealtimeVideoWebSocketDialogSuppressionAfterReconnect();
        } else {
            setRealtimeVideoWebSocketDialogSuppressed(false);
        }
        disableBleWifiProtection();
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the unit reaches TB. For example, 1536
     * gives "1.50 KB" and 1023 gives "1023 B". The decimal separator follows the default locale.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = (double) bytes;
        String[] suffix = {"KB", "MB", "GB", "TB"};
        int i = -1;
        while (value >= 1024.0 && i < suffix.length - 1) {
            value /= 1024.0;
            i++;
        }
        return String.format(Locale.getDefault(), "%.2f %s", value, suffix[i]);
    }

    public static void dispatchShowWifiRestoreFailurePrompt(MainActivity activity) {
        activity.showWifiRestoreFailurePrompt();
    }

    public static void dispatchVideoPreparationWifiInfoRequest(MainActivity activity) {
        activity.runVideoPreparationWifiInfoRequest();
    }

    public static void dispatchDisableBleWifiProtection(MainActivity activity) {
        activity.disableBleWifiProtection();
    }

    /**
     * Values other than 0 and 1 map to "未知".
     */
    private String getAiRealTimeVoiceDialogActionName(int action) {
        if (action == 0) {
            return "停止实时语音对话";
        }
        if (action == 1) {
            return "开始实时语音对话";
        }
        return "未知";
    }

    private String getAiRealTimeVoiceDialogPromptName(int prompt) {
        if (prompt == 0) {
            return "语音识别结束";
        }
        if (prompt == 1) {
            return "语音识别开始";
        }
        if (prompt == 2) {
            return "语音识别超时";
        }
        return "未知";
    }

    /**
     * Maps the BLE audio function code to its label; unknown codes give "未知".
     */
    private String getBleAudioFunctionName(int function) {
        switch (function) {
            case 0:
                return "关闭";
            case 1:
                return "AI对话";
            case 2:
                return "翻译、监听";
            case 3:
                return "看视频翻译";
            case 4:
                return "通话录音";
            case 5:
                return "双向通话实时翻译";
            default:
                return "未知";
        }
    }

    /**
     * Prefers the connected device and falls back to the selected one; both may be null.
     */
    private BluetoothDevice getCurrentTargetBluetoothDevice() {
        BluetoothDevice connectedDevice = App.getInstance().getConnectedDevice();
        if (connectedDevice != null) {
            return connectedDevice;
        }
        return App.getInstance().getSelectedBluetoothDevice();
    }

    private String getDeviceApiBaseUrl() {
        String apiUrl = mLatestWifiOperationApi;
        if (apiUrl == null || apiUrl.isEmpty()) {
            apiUrl = DEFAULT_FILE_LIST_API_URL;
        }
        int apiIndex = apiUrl.indexOf("/api/");
        if (apiIndex <= 0) {
            return null;
        }
        return apiUrl.substring(0, apiIndex);
    }

    private String getDeviceWifiProbeUrl() {
        return mLatestWifiOperationApi != null && !mLatestWifiOperationApi.isEmpty()
                ? mLatestWifiOperationApi
                : DEFAULT_FILE_LIST_API_URL;
    }

    /**
     * On API 31+ without `BLUETOOTH_CONNECT`, `getAddress()` would throw a `SecurityException`, so
     * an empty string is returned instead. A null device or null address also gives "".
     */
    private String getSafeBluetoothAddress(BluetoothDevice device) {
        if (device == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= 31
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PERMISSION_GRANTED) {
            return "";
        }
        String address = device.getAddress();
        return address != null ? address : "";
    }

    // 返回当前序号，序号在0~255之间循环
    private int getSequenceNumber() {
        int current = sequenceNumber;
        sequenceNumber = current + 1;
        if (sequenceNumber > 255) {
            sequenceNumber = 0;
        }
        return current;
    }

    private void goBackToDeviceSelect() {
        Log.d(TAG, "返回设备选择页面，保持蓝牙连接");
        // The flag is set before `finish()`. `CLEAR_TOP` reuses any existing instance of the
        // target in the task and removes the activities above it.
        isNavigatingWithinApp = true;
        Intent intent = new Intent(this, DeviceSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void goToScanPage() {
        Log.d(TAG, "音频未就绪：跳扫描页重新连接");
        isNavigatingWithinApp = true;
        Intent intent = new Intent(this, ConnectDeviceActivity.class);
        // The `open_scan` extra asks `ConnectDeviceActivity` to open its scan page.
        intent.putExtra("open_scan", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public static void dispatchCreateClickSecondary(MainActivity activity, View view) {
        activity.handleCreateClickSecondary(view);
    }

    public static void dispatchInterruptedImageTransferPolicy(MainActivity activity, String reason) {
        activity.runInterruptedImageTransferPolicy(reason);
    }

    public static void dispatchDismissModelDownloadDialog(MainActivity activity) {
        activity.dismissModelDownloadDialog();
    }

    /**
     * Only acts while the active `FileFragment` is importing. It pauses the import, and a 30 s
     * timer treats a missed recovery as a timeout. It then resets upload and retransmission state
     * and marks BLE transfer inactive.
     */
    private void handleBleImportInterrupted(String reason) {
        FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
        if (activeFileFragment != null && activeFileFragment.isImporting) {
            AppLogger.logWithPrefix("导入文件传输被中断，原因: ", reason, "MainActivity");
            if (activeFileFragment.isImporting) {
                activeFileFragment.importInterrupted = true;
                activeFileFragment.stopProgressUpdates();
                activeFileFragment.setTransferPaused(true);
                // The handle is logged as an unsigned byte and the index as 1-based, with the
                // total never below 1. For example, `currentIndex` 2 and `totalCount` 0 log "3/1".
                activeFileFragment.appendLog("session_link_interrupted handle=" + (activeFileFragment.fileHandle & 0xff)
                        + ", index=" + (activeFileFragment.currentIndex + 1) + "/" + Math.max(1, activeFileFragment.totalCount)
                        + ", reason=" + reason);
                FileFragment.showStatus("蓝牙重连中，正在恢复导入...");
                // Any earlier recovery timeout is cancelled before a new one is posted, so only
                // one timer is pending per interruption.
                activeFileFragment.cancelRecoveryTimeout();
                // 30秒内未恢复则按超时处理
                activeFileFragment.recoveryHandler = new Handler(Looper.getMainLooper());
                activeFileFragment.recoveryTimeoutRunnable = new FileFragmentTask(activeFileFragment, 1);
                activeFileFragment.recoveryHandler.postDelayed(activeFileFragment.recoveryTimeoutRunnable, 30000L);
            }
            if (fileUploadManager != null && fileUploadManager.isActive()) {
                fileUploadManager.reset();
            }
            resetMissingPacketRetransmissionState();
            mCurrentFileTransferEndDispatched = false;
            setBleFileTransferActive(false, "ble_import_interrupted");
        }
    }

    /**
     * With a resolvable HTTP URL, the image is downloaded on a background thread. Otherwise a
     * remote file item is added under the built file name.
     */
    private void handleImageRecognitionHttpResult(String fileName) {
        String completeFileName = buildImageRecognitionFileName(fileName);
        String httpUrl = resolveImageRecognitionHttpUrl(fileName);
        if (httpUrl != null && !httpUrl.isEmpty()) {
            new Thread(new MultiTaskRunnable(
                    this, httpUrl, completeFileName, fileName, 10),
                    "image-rec-http-download"
            ).start();
        } else {
            AppLogger.logWithPrefix("无法解析图像识别HTTP地址，回退远端文件项: ", fileName, "MainActivity");
            addImageRecognitionRemoteFileItem(completeFileName, fileName);
        }
    }
}
