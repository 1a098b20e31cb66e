/*
 * Connects a Bluetooth LE device to the phone's Wi-Fi and media screens from one activity. BLE
 * commands wait in a first-in-first-out queue and are sent one at a time. A file import over BLE
 * finishes through a dispatch that runs once per file and then retries, fails or advances the
 * import in the active FileFragment. Access-point credentials from the device are passed on only
 * once per distinct pair, either to a callback or straight into a Wi-Fi connection. Queue,
 * transfer and dialog state is driven through main-looper handlers, while Wi-Fi attempt and
 * AP-info state each have their own lock object.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleConnectionTask;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.VideoPreparationManager;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.audio.ui.FileFragment;
import app.audio.ui.VideoFragment;
import app.audio.ui.VlcVideoFragment;

/**
 * Holds all connection, import and Wi-Fi state as instance fields, so every helper below reads and
 * writes the same activity-wide state.
 */
public class MainActivity extends AppCompatActivity {

    private BleConnectionManager bleConnectionManager;
    private CountDownTimer azureCountDownTimer;

    private VideoFragment videoFragment;
    private VlcVideoFragment vlcVideoFragment;

    private int classicBluetoothPendingRefreshRetries = 0;
    /**
     * Guards mLastApSsid, mLastApPassword, mLastDeliveredApInfoKey and mWifiApInfoCallback while
     * dispatchWifiApInfoIfReady takes its snapshot.
     */
    private final Object mWifiApInfoDispatchLock = new Object();

    private int mBleReceiveBufferLen = 0;

    // WiFi连接互斥锁
    private final Object mWifiConnectionStateLock = new Object();
    /**
     * Set only inside beginWifiConnectionAttempt under mWifiConnectionStateLock; while it is true
     * every new attempt is refused.
     */
    private boolean mWifiConnectionInProgress = false;
    private String mConnectingWifiSsid;
    // BLE命令队列管理器
    private Queue<BleCommand> commandQueue = new LinkedList<>();
    /**
     * Checked by addCommandToQueue, so a new command starts sending only when no send is already
     * running.
     */
    private boolean isCommandSending = false;
    /**
     * These handlers all post to the main looper, so delayed work runs on the UI thread in order
     * with the rest of the activity code.
     */
    private final Handler commandHandler = new Handler(Looper.getMainLooper());
    private final Handler fileRetransmitHandler = new Handler(Looper.getMainLooper());

    // 结束fileTransfer、强制重试时间
    private boolean mCurrentFileTransferEndDispatched = false;
    /**
     * Counts the 250 ms retries in dispatchBleImportTransferEndOnce while no FileFragment is
     * found; ten is the cap.
     */
    private int mPendingTransferEndRetryCount = 0;

    private final Handler fileTransferStateHandler = new Handler(Looper.getMainLooper());

    private androidx.appcompat.app.i_2 modelDownloadDialog;
    private TextView tvDeviceName;
    private TextView tvBatteryInfo;

    private AppLogger mWifiApInfoCallback;
    private ChatCallback mPendingWifiConnectionCallback;
    private String mPendingWifiSsid;
    private String mPendingWifiPassword;
    private boolean mPendingDeviceWifiRequest;
    private String mLatestWifiOperationApi;
    /**
     * Latest AP credentials from the device; both must be non-null before
     * dispatchWifiApInfoIfReady does anything.
     */
    String mLastApSsid;
    String mLastApPassword;

    /**
     * Holds the ssid, a newline and the password of the last pair delivered, so the same pair is
     * never delivered twice.
     */
    private String mLastDeliveredApInfoKey;
    private String mActiveDeviceWifiSsid;
    private Network mDeviceWifiNetwork;
    private ConnectivityManager.NetworkCallback mDeviceWifiNetworkCallback;
    private Runnable mFileTransferIdleRunnable;
    private Runnable mPendingPhotoTransferInterruptRunnable;

    /**
     * During an import, commands whose id isImportRelatedCommand rejects are dropped and logged,
     * not queued. All other commands are appended in arrival order.
     */
    private void addCommandToQueue(BleCommand command) {
        // 导入期间只允许导入相关指令入队
        if (isBleImportInProgress() && !isImportRelatedCommand(command.id)) {
            Log.w("MainActivity", "导入进行中，跳过非导入指令入队: " + command.name + " (ID=0x" + String.format("%04X", command.id) + ")");
            return;
        }
        commandQueue.add(command);
        Log.d("MainActivity", "添加命令到队列: " + command.name + " (ID=0x" + String.format("%04X", command.id) + ")");
        // When a send is already in progress, the new command only waits in the queue and
        // sendNextCommand is not called a second time.
        if (!isCommandSending) {
            sendNextCommand();
        }
    }

    private void bindDeviceInfoViews() {
        tvBatteryInfo = (TextView) findViewById(2131363354);
    }

    /**
     * Reduces an API string to scheme, host and optional port. For text holding an http URL with
     * host h, port 8080 and a path, the result is the scheme, then h, then :8080, with the path
     * dropped. Returns null for null or blank input, text that URL cannot parse, or an empty host.
     */
    private String buildBaseUrlFromApi(String api) {
        if (api != null && !api.trim().isEmpty()) {
            String trimmed = api.trim();
            // The match stops at whitespace and quote characters, so a URL embedded in prose or
            // JSON is cut cleanly. When nothing matches, the whole trimmed text is parsed as is.
            Matcher matcher = Pattern.compile("https?://[^\\s\"']+").matcher(trimmed);
            String candidate = matcher.find() ? matcher.group() : trimmed;
            try {
                URL url = new URL(candidate);
                String protocol = url.getProtocol();
                String host = url.getHost();
                int port = url.getPort();
                if (host != null && !host.isEmpty()) {
                    // getPort returns -1 when the URL names no port, so in that case the result
                    // has no port suffix.
                    if (port > 0) {
                        return protocol + "://" + host + ":" + port;
                    }
                    return protocol + "://" + host;
                }
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Uses the last path segment without its query string as the name. For example, a path ending
     * in img/a.jpg?x=1 gives a.jpg. Text with no slash, or an empty last segment such as one after
     * a trailing slash, falls back to a name built from the current time in milliseconds.
     */
    private String buildImageRecognitionFileName(String imageContent) {
        if (imageContent != null && imageContent.contains("/")) {
            String fileName = imageContent.substring(imageContent.lastIndexOf('/') + 1);
            int queryStart = fileName.indexOf('?');
            if (queryStart > 0) {
                fileName = fileName.substring(0, queryStart);
            }
            if (!fileName.trim().isEmpty()) {
                return fileName;
            }
        }
        return "image_recognition_" + System.currentTimeMillis() + ".jpg";
    }

    private void addImageRecognitionRemoteFileItem(String identifier, String imageContent) {
        if (imageContent == null || imageContent.trim().isEmpty()) {
            Log.w("MainActivity", "回退远端文件项失败: imageContent为空");
            return;
        }
    }

    /**
     * Resets all four pending-request fields together, so a half-cleared request never remains.
     */
    private void clearPendingWifiConnection() {
        mPendingWifiSsid = null;
        mPendingWifiPassword = null;
        mPendingWifiConnectionCallback = null;
        mPendingDeviceWifiRequest = false;
    }

    /**
     * Stores one pending connection request; a later call overwrites the earlier one, so only the
     * newest request survives.
     */
    private void cachePendingWifiConnection(String ssid, String password, ChatCallback callback, boolean deviceWifiRequest) {
        mPendingWifiSsid = ssid;
        mPendingWifiPassword = password;
        mPendingWifiConnectionCallback = callback;
        mPendingDeviceWifiRequest = deviceWifiRequest;
    }

    /**
     * Acts as a test-and-set under the lock: the first caller gets true and its SSID is recorded,
     * and any later caller gets false until mWifiConnectionInProgress is cleared.
     */
    private boolean beginWifiConnectionAttempt(String ssid) {
        synchronized (mWifiConnectionStateLock) {
            if (mWifiConnectionInProgress) {
                Log.w("MainActivity", "已有WiFi连接流程进行中，忽略重复请求。当前SSID=" + mConnectingWifiSsid + ", 新SSID=" + ssid);
                return false;
            }
            mWifiConnectionInProgress = true;
            mConnectingWifiSsid = ssid;
            return true;
        }
    }

    /**
     * Nulling the timer after cancelling lets later null checks treat the countdown as gone, and a
     * repeated call is a no-op.
     */
    private void cancelAzureManualCountdown() {
        if (azureCountDownTimer != null) {
                        azureCountDownTimer.cancel();
            azureCountDownTimer = null;
        }
    }

    /**
     * Removes the pending idle check from the handler and forgets it; calling this with nothing
     * pending does nothing.
     */
    private void cancelFileTransferIdleWatchdog() {
        if (mFileTransferIdleRunnable != null) {
            fileTransferStateHandler.removeCallbacks(mFileTransferIdleRunnable);
            mFileTransferIdleRunnable = null;
        }
    }

    private void clearPendingPhotoTransferInterrupt() {
        if (mPendingPhotoTransferInterruptRunnable != null) {
            commandHandler.removeCallbacks(mPendingPhotoTransferInterruptRunnable);
            mPendingPhotoTransferInterruptRunnable = null;
        }
    }

        /**
         * Collects byte handles from the handles, pendingHandles and fileHandles arrays and from
         * each entry of files. The Set drops duplicates, and entries that cannot be parsed are
         * skipped.
         */
        private void collectHandlesFromObject(JSONObject source, Set<Byte> handles) {
        if (source == null) {
            return;
        }

        JSONArray directArray = source.optJSONArray("handles");
        collectHandlesFromArray(directArray, handles);

        JSONArray pendingArray = source.optJSONArray("pendingHandles");
        collectHandlesFromArray(pendingArray, handles);

        JSONArray legacyArray = source.optJSONArray("fileHandles");
        collectHandlesFromArray(legacyArray, handles);

        JSONArray filesArray = source.optJSONArray("files");
        if (filesArray == null) {
            return;
        }

        for (int i = 0; i < filesArray.length(); i++) {
            JSONObject item = filesArray.optJSONObject(i);
            if (item == null) {
                continue;
            }

            // An entry's handle field wins; fileHandle is read only when handle is absent or
            // cannot be parsed.
            Byte parsedHandle = parseHandleValue(item.opt("handle"));
            if (parsedHandle == null) {
                parsedHandle = parseHandleValue(item.opt("fileHandle"));
            }

            if (parsedHandle != null) {
                handles.add(parsedHandle);
            }
        }
    }

    /**
     * Each element goes through parseHandleValue, and only non-null results are added to the set.
     */
    private void collectHandlesFromArray(JSONArray array, Set<Byte> handles) {
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            Object handleValue = array.opt(i);
            Byte parsedHandle = parseHandleValue(handleValue);
            if (parsedHandle != null) {
                handles.add(parsedHandle);
            }
        }
    }

    /**
     * The device is recorded in App before connect is called, so code reading the selected device
     * sees it during the connection. bleConnectionManager must already be set.
     */
    private void connectToDevice(BluetoothDevice device) {
        Log.d("MainActivity", "正在连接设备: " + device.getAddress());
        App.getInstance().setSelectedBluetoothDevice(device);
        bleConnectionManager.connect(device);
    }

        /**
         * Clears the manager's Wi-Fi switch protection flag and removes its scheduled protection
         * task from the manager's handler, so the task cannot re-arm the protection later.
         */
        private void disableBleWifiProtection() {
        Log.d("MainActivity", "disableBleWifiProtection被调用, bleConnectionManager=" + (bleConnectionManager != null ? "非空" : "空"));
        if (bleConnectionManager != null) {
            bleConnectionManager.wifiSwitchProtectionActive = false;
            BleConnectionTask protectionTask = bleConnectionManager.wifiSwitchProtectionTask;
            if (protectionTask != null) {
                bleConnectionManager.handler.removeCallbacks(protectionTask);
                bleConnectionManager.wifiSwitchProtectionTask = null;
            }
            Log.d("BLEConnectionManager", "WiFi切换保护已禁用");
            Log.d("MainActivity", "已调用disableWifiSwitchProtection");

                        // Automatic BLE switching is re-enabled only after 2000 ms, giving the
                        // Wi-Fi change time to settle first.
                        new Handler(Looper.getMainLooper()).postDelayed(this::enableBleAutoSwitchAfterWifiDisabled, 2000);
        } else {
                        Log.e("MainActivity", "bleConnectionManager为空，无法禁用WiFi切换保护");
        }
    }

    /**
     * Tries a disconnect only below API 29; on newer releases the call does nothing. Any exception
     * is logged and swallowed.
     */
    private void disconnectCurrentWifi() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && Build.VERSION.SDK_INT < 29) {
                wifiManager.disconnect();
                Log.d("MainActivity", "已断开当前WiFi连接");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "断开WiFi失败: " + e.getMessage());
        }
    }

    /**
     * The static SpeechRecognitionService.uiTarget is cleared even when no dialog is showing.
     */
    private void dismissModelDownloadDialog() {
        SpeechRecognitionService.uiTarget = null;
        if (modelDownloadDialog != null) {
            modelDownloadDialog.dismiss();
            modelDownloadDialog = null;
        }
    }

        /**
         * Posts to the UI thread, so this may be called from a background thread.
         */
        private void dismissPreparationDialog() {
        runOnUiThread(this::hideCurrentActiveProgressDialog);
    }

    /**
     * Finishes the current BLE file transfer at most once. A failed file is requested again once;
     * a second failure records the handle as failed. On success the retry count goes back to 0 and
     * the next file is imported. With no fragment, ten retries at 250 ms give about 2.5 s before
     * the transfer state is simply reset.
     */
    private void dispatchBleImportTransferEndOnce(boolean success) {
        if (mCurrentFileTransferEndDispatched) {
            Log.d("MainActivity", "当前文件结束回调已发出，忽略重复回调: success=" + success);
            return;
        }
        FileFragment fileFragment = resolveActiveFileFragment();
        if (fileFragment == null) {
            // FileFragment暂不可用时延迟重试，最多10次
            if (mPendingTransferEndRetryCount < 10) {
                mPendingTransferEndRetryCount++;
                Log.w("MainActivity", "未找到活动FileFragment，延迟重试结束回调: retry=" + mPendingTransferEndRetryCount + ", success=" + success);
                fileTransferStateHandler.postDelayed(() -> dispatchBleImportTransferEndOnce(success), 250L);
            } else {
                Log.w("MainActivity", "结束回调重试耗尽，FileFragment已销毁，清理传输状态");
                // The flag is set here too, so a late call after giving up cannot run the end
                // handling again.
                mCurrentFileTransferEndDispatched = true;
                resetMissingPacketRetransmissionState();
                resetFileTransferState();
            }
            return;
        }
        mCurrentFileTransferEndDispatched = true;
        resetMissingPacketRetransmissionState();
        setBleFileTransferActive(false, "dispatch_transfer_end");
        // The outcome reaches the fragment only if it still has an import running; otherwise only
        // the transfer state is reset.
        if (fileFragment.importActive) {
            fileFragment.onFileTransferEnd();
            if (!success) {
                // With retryCount at 0 the same handle is requested again and retryCount becomes
                // 1; the next failure goes to the else branch.
                if (fileFragment.retryCount < 1) {
                    fileFragment.retryCount++;
                    // Masking with 0xff prints the byte handle as 0 to 255, and currentIndex + 1
                    // makes the shown position 1-based.
                    fileFragment.appendImportLog("file_retry handle=" + (fileFragment.currentHandle & 0xff) + ", retry=" + fileFragment.retryCount + ", index=" + (fileFragment.currentIndex + 1) + "/" + fileFragment.totalCount);
                    FileFragment.showImportStatus("导入中 " + (fileFragment.currentIndex + 1) + "/" + fileFragment.totalCount + "，重试中...");
                    BleCommandSender.requestFile(fileFragment.currentHandle);
                } else {
                    fileFragment.failedHandles.add(fileFragment.currentHandle & 0xff);
                    fileFragment.appendImportLog("file_failed handle=" + (fileFragment.currentHandle & 0xff));
                    fileFragment.updateCurrentFileStatus("failed");
                    fileFragment.resetCurrentTransfer();
                    fileFragment.refreshImportState();
                    fileFragment.showToast("文件导入失败，请重试");
                }
            } else {
                fileFragment.appendImportLog("file_success handle=" + (fileFragment.currentHandle & 0xff) + ", index=" + (fileFragment.currentIndex + 1) + "/" + fileFragment.totalCount);
                fileFragment.retryCount = 0;
                fileFragment.currentIndex++;
                fileFragment.importNextFile();
            }
        }
    }

    /**
     * Sends the batch after a 60 ms pause so retransmissions are spaced out.
     * sendMissingPacketBatch takes offset before the packet list.
     */
    private void dispatchMissingPacketBatchWithBackpressure(int fileHandle, List<Integer> missingPackets, int offset, int attempt, long sessionId) {
        fileRetransmitHandler.postDelayed(() -> sendMissingPacketBatch(fileHandle, offset, missingPackets, sessionId, attempt), 60L);
    }

    /**
     * Snapshots the credentials and callback under the lock and delivers them outside it, so the
     * callback never runs while the lock is held.
     */
    private void dispatchWifiApInfoIfReady() {
        String ssid;
        String password;
        AppLogger callback;
        // 在锁内取快照，锁外分发回调
        synchronized (mWifiApInfoDispatchLock) {
            if (mLastApSsid == null || mLastApPassword == null) {
                return;
            }
            // The newline keeps pairs such as ab with c apart from a with bc when keys are
            // compared.
            String apInfoKey = mLastApSsid + "\n" + mLastApPassword;
            if (apInfoKey.equals(mLastDeliveredApInfoKey)) {
                Log.d("MainActivity", "AP信息已分发过，忽略重复回调 - SSID: " + mLastApSsid);
                return;
            }
            mLastDeliveredApInfoKey = apInfoKey;
            ssid = mLastApSsid;
            password = mLastApPassword;
            callback = mWifiApInfoCallback;
        }
        if (callback != null) {
            Log.d("MainActivity", "分发AP信息回调 - SSID: " + ssid);
            callback.onApInfo(ssid, password);
        } else {
            Log.d("MainActivity", "未设置AP信息回调，直接发起WiFi连接 - SSID: " + ssid);
            connectToWifi(ssid, password);
        }
    }

    /**
     * A null callback means nothing happens, not even validation. A non-device network reports
     * success at once. A device network is first validated asynchronously, and the result goes to
     * onDeviceWifiValidated.
     */
    private void dispatchWifiConnectedWithValidation(String ssid, boolean deviceWifi, ChatCallback callback) {
        if (callback == null) {
            return;
        }
        if (!deviceWifi) {
            Log.d("MainActivity", "WiFi连接成功（非设备WiFi） - SSID: " + ssid);
            callback.onConnected(ssid);
            return;
        }
        validateDeviceWifiConnectionAsync(ssid, (WifiValidationCallback) (valid, detail) -> onDeviceWifiValidated(valid, ssid, callback, detail));
    }

    /**
     * Refuses to start while a preparation is running or after a cancel. Otherwise it stores the
     * two texts and the listener, resets every state flag, and runs startPreparation on a new
     * thread.
     */
    private void doStartPreparation(String posText, String negText) {
        VideoPreparationManager videoPreparationManager = VideoPreparationManager.getInstance();
        PreparationListener preparationListener = new PreparationListener(this);

        // 检查是否已经在准备中
        if (videoPreparationManager.preparing.get()) {
            Log.w("VideoPreparationManager", "准备工作正在进行中，忽略重复请求");
            return;
        }

        // 检查是否已被取消
        if (videoPreparationManager.cancelled.get()) {
            Log.w("VideoPreparationManager", "准备工作已取消，忽略启动请求");
            return;
        }

        videoPreparationManager.lastProgressMessage = posText;
        videoPreparationManager.lastErrorMessage = negText;

        videoPreparationManager.listener = preparationListener;
        videoPreparationManager.cancelled.set(false);
        // preparing is set on the calling thread before the worker starts, so an immediate second
        // call is already rejected by the check above.
        videoPreparationManager.preparing.set(true);
        videoPreparationManager.ready.set(false);
        videoPreparationManager.vlcInitialized.set(false);
        videoPreparationManager.videoReady.set(false);
        videoPreparationManager.playing.set(false);

        Log.d("VideoPreparationManager", "开始视频预览准备工作");

        // 在后台线程执行准备工作
        new Thread(videoPreparationManager::startPreparation).start();
    }



}
