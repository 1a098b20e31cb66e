/*
 * Runs the main screen's BLE workflow: scanning and picking glasses, connecting, choosing a
 * characteristic and sending hex commands through the shared BleCommandSender queue. It also runs
 * live-video preparation, which turns on the device hotspot, waits, then keeps asking for the
 * hotspot SSID and password until both arrive. For BLE file imports, a main-looper handler checks
 * every 2 seconds for a stalled transfer. A missing-packet loop checks each retransmission round
 * and ends the transfer once. Delayed preparation callbacks first read VideoPreparationManager's
 * cancelled flag, so they stop once the user cancels.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.DiagnosticLog;
import com.pelverex.ai.service.VideoPreparationManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.BleScanStatus;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";


    private BleScanner bleScanner;
    private BleConnectionManager bleConnectionManager;


    private AlertDialog deviceDialog;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Positions here match deviceStrings while devices are listed, so a dialog click index maps
     * straight to a device.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Holds only the characteristics, in the order their "  ➤ 特征:" rows appear in charStrings,
     * which also contains non-characteristic rows.
     */
    private List<BluetoothGattCharacteristic> availableCharacteristics = new ArrayList<>();

    private List<String> deviceStrings = new ArrayList<>();
    private List<String> charStrings = new ArrayList<>();
    /**
     * Set before leaving for the system scan settings screen.
     */
    private boolean pendingRescanAfterSettings = false;

    private FileUploadManager fileUploadManager;

    // 视频录制准备弹窗
    private AlertDialog preparationDialog;
    private TextView tvPreparationStage;
    private TextView tvPreparationMessage;
    
    // 设备Wi-Fi锁定相关
    private String mActiveDeviceWifiSsid = null;
    private Network mDeviceWifiNetwork = null;
    
    // BLE命令处理
    private final Handler commandHandler = new Handler(Looper.getMainLooper());
    /**
     * Compared with the round passed to verifyMissingPacketRound so stale scheduled checks are
     * dropped, and capped at 5 before the transfer is ended as incomplete.
     */
    private int mMissingPacketRetryRound = 0;
    private boolean mMissingPacketRetryInProgress = false;
    private byte mMissingPacketRetryHandle = 0;
    /**
     * Baseline received count for the current round, raised when new replies arrive so later
     * checks can tell whether anything more came in.
     */
    private int mMissingPacketRetryRoundStartReceivedCount = 0;
    /**
     * Guards the end path: once set, idle polling and round verification stop.
     */
    private boolean mCurrentFileTransferEndDispatched = false;

    /**
     * Retry action of the failure dialog: the old flow is cancelled first so its pending callbacks
     * see the cancelled flag, then preparation starts again.
     */
    private void cancelPreviewAndStartRecording() {
        VideoPreparationManager.getInstance().cancel();
        startVideoRecording();
    }

    private void showPreparationFailedDialog() {
        // Two choices: go back to BLE search to reconnect, or cancel and restart preparation.
        AppUtils.showConfirmDialog(this, "直播准备失败",
                "没有收到眼镜的热点信息。请确认眼镜已开机并靠近手机，回首页重新连接眼镜后再试。",
                "去重新连接", this::startBluetoothSearch, "重试", this::cancelPreviewAndStartRecording);
    }

    // 如果准备流程已取消则中止回调
    private void requestApPasswordIfActive() {
        if (VideoPreparationManager.getInstance().cancelled.get()) {
            Log.d(TAG, "实时录像准备: 用户已取消，跳过获取AP密码");
            return;
        }
        sendGetWifiApPassword();
    }

    // AP信息完整则启动准备流程，否则继续请求
    private void tryStartPreparationWithApInfo(int retryCount, int maxRetries) {
        if (VideoPreparationManager.getInstance().cancelled.get()) {
            Log.d(TAG, "实时录像准备: 用户已取消，跳过启动准备流程");
            return;
        }
        String ssid = getLastApSsid();
        String password = getLastApPassword();
        if (ssid == null || password == null) {
            Log.w(TAG, "实时录像准备: 第" + retryCount + "次未获取完整AP信息，ssid=" + ssid
                    + ", password=" + (password == null ? "null" : "***"));
            requestVideoPreparationWifiInfo(retryCount + 1, maxRetries);
            return;
        }
        Log.d(TAG, "实时录像准备: 已获取到设备AP信息，SSID=" + ssid);
        doStartPreparation(ssid, password);
    }

    // 空操作回调
    private static void noOpSaveImageRecognitionResult() {}
    
    // 文件传输状态监控
    private final Handler fileTransferStateHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted again by checkFileTransferIdle every 2000 ms; the chain stops whenever that method
     * returns before its final post.
     */
    private Runnable mFileTransferIdleRunnable;
    // 记录上一次收到的包数量，用于判断传输是否在正常推进
    private int mLastReceivedPacketCount = 0;
    // 空闲检查次数（每次2秒），超过阈值视为卡死
    private int mIdleCheckCount = 0;
    
    // 每2秒检查一次文件传输是否仍在收到新数据包，空闲超时则兜底结束
    private void checkFileTransferIdle() {
        // Each early return ends the polling chain, since the repost at the bottom is not reached.
        if (mCurrentFileTransferEndDispatched) {
            return;
        }
        if (fileUploadManager == null || !fileUploadManager.isComplete()) {
            return;
        }
        if (mMissingPacketRetryInProgress) {
            return;
        }
        
        int currentReceivedCount = fileUploadManager.completedCount;
        
        // 如果收到新包，重置空闲计数器
        if (currentReceivedCount > mLastReceivedPacketCount) {
            mLastReceivedPacketCount = currentReceivedCount;
            mIdleCheckCount = 0;
        } else {
            // 没有新包，增加空闲计数
            mIdleCheckCount++;
        }
        
        // 空闲超过阈值兜底触发：首包之前容忍20秒，传输期间容忍15秒
        long idleMs = mIdleCheckCount * 2000L;
        boolean waitingFirstPacket = (mLastReceivedPacketCount == 0 && currentReceivedCount == 0);
        if (idleMs >= (waitingFirstPacket ? 20000L : 15000L)) {
            Log.w(TAG, "文件传输空闲超时(" + idleMs + "ms, 首包=" + waitingFirstPacket + ")，触发结束处理兜底");
            // No repost after this, so the end handling runs once from this path.
            handleUploadFileEndInternal();
            return;
        }
        
        // 继续检查
        fileTransferStateHandler.postDelayed(mFileTransferIdleRunnable, 2000);
    }

    // 缺包重传一轮后的校验：等待发送队列回落、收敛新增回包，再决定结束或继续重传
    private void verifyMissingPacketRound(int round, long waitedMs, boolean convergenceExtended) {
        // Does nothing unless a retransmission is active and the transfer has not already ended.
        if (mMissingPacketRetryInProgress && !mCurrentFileTransferEndDispatched) {
            if (mMissingPacketRetryRound != round) {
                return;
            }
            int pendingQueueSize = BleCommandSender.pendingQueue.size();
            boolean isSending = BleCommandSender.isSending;
            // Polls in 60 ms steps while commands are still queued or sending. Starting from 0,
            // the check at 1560 ms still reschedules and the one at 1620 ms falls through.
            if ((pendingQueueSize > 0 || isSending) && waitedMs < 1600L) {
                Log.d(TAG, androidx.recyclerview.widget.r_2.f(round, pendingQueueSize,
                        "缺包重传等待队列回落: round=", ", pendingQueue=", ", isSending=")
                        .append(isSending).append(", waitedMs=").append(waitedMs).toString());
                scheduleMissingPacketRoundVerification(round, convergenceExtended, 60L, waitedMs + 60L);
                return;
            }
            // The sender state is reset only when the sending flag stayed set with an empty queue;
            // if commands are still queued, the method goes on without resetting.
            if ((pendingQueueSize > 0 || isSending) && waitedMs >= 1600L && isSending && pendingQueueSize == 0) {
                Log.w(TAG, "缺包重传队列回落等待超时，触发发送状态自恢复: round=" + round + ", waitedMs=" + waitedMs);
                BleCommandSender.recoverSendingState("missing_retransmit_queue_drain_timeout");
            }
            FileUploadManager uploadManager = this.fileUploadManager;
            int receivedCount = uploadManager.completedCount;
            // The extra wait is given once per round: the rescheduled check passes
            // convergenceExtended=true, so further new packets go straight to the decision.
            // Example: baseline 40, received 45 of 50, so wait 350 ms more with baseline 45.
            if (!convergenceExtended && receivedCount > mMissingPacketRetryRoundStartReceivedCount
                    && receivedCount != uploadManager.totalPacketCount) {
                StringBuilder builder = androidx.recyclerview.widget.r_2.f(round, receivedCount,
                        "缺包重传检测到新增回包，追加收敛等待: round=", ", received=", ", prevReceived=");
                LogHelper.AppLogger.appendAndLog(mMissingPacketRetryRoundStartReceivedCount, TAG, builder);
                mMissingPacketRetryRoundStartReceivedCount = receivedCount;
                scheduleMissingPacketRoundVerification(round, true, 350L, 0L);
                return;
            }
            // Cleared before deciding, so both the end dispatch and a new round start from a
            // non-retrying state.
            mMissingPacketRetryInProgress = false;
            if (receivedCount == uploadManager.totalPacketCount) {
                Log.d(TAG, "缺包重传后文件已完整");
                dispatchBleImportTransferEndOnce(true);
                return;
            }
            ArrayList<Integer> missingPackets = uploadManager.getMissingPackets();
            Log.w(TAG, "缺包重传后仍不完整: round=" + mMissingPacketRetryRound
                    + ", remaining=" + missingPackets.size() + ", packets=" + missingPackets);
            // Another round is started only when packets are listed as missing and fewer than 5
            // rounds have run; otherwise the transfer ends as incomplete.
            if (!missingPackets.isEmpty() && mMissingPacketRetryRound < 5) {
                startMissingPacketRetransmission(missingPackets, mMissingPacketRetryHandle);
                return;
            }
            dispatchBleImportTransferEndOnce(false);
        }
    }

    // BLE重连中提示
    private void showBleReconnectingStatus() {
        setBleStatus("重连中", R.color.ble_status_searching);
    }

    // 恢复旧连接中提示
    private void showBleRestoringStatus() {
        setBleStatus("恢复中", R.color.ble_status_searching);
    }



    /**
     * Maps a list row to a characteristic by counting earlier characteristic rows. Example: rows
     * [service, char, char, service, char]; clicking position 4 counts 2 earlier char rows and
     * selects availableCharacteristics[2]. Non-characteristic rows do nothing.
     */
    private void onCharacteristicItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (charStrings.get(position).startsWith("  ➤ 特征:")) {
            int charIndex = 0;
            for (int i = 0; i < position; i++) {
                if (charStrings.get(i).startsWith("  ➤ 特征:")) {
                    charIndex++;
                }
            }
            if (charIndex < availableCharacteristics.size()) {
                BluetoothGattCharacteristic selectedChar = availableCharacteristics.get(charIndex);
                // Stored in the App singleton before the input dialog opens.
                App.getInstance().setWriteCharacteristic(selectedChar);
                showCommandInputDialog(selectedChar);
            }
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void disconnectAndDismiss(DialogInterface dialog, int which) {
        // Disconnect comes before release, then the dialog closes.
        bleConnectionManager.disconnect();
        bleConnectionManager.release();
        dialog.dismiss();
    }

    private void sendCustomCommand(EditText inputField, DialogInterface dialog, int which) {
        String hexString = com.baidu.mapapi.map.f_2.i(inputField);
        // A null result means the hex text did not parse; nothing is queued and only a warning is
        // logged.
        byte[] data = parseHexToBytes(hexString);
        if (data != null) {
            addCommandToQueue(new BleCommand(0xFF00, "自定义指令", data));
        } else {
            Log.w(TAG, "十六进制格式错误");
        }
    }

    /**
     * Sets the cancelled flag first so any delayed preparation callback aborts, then clears the
     * AP-info callback and pending AP data and turns off BLE Wi-Fi protection. preparationDialog
     * must be non-null here.
     */
    private void cancelPreparation(View view) {
        Log.d(TAG, "用户取消直播准备流程");
        VideoPreparationManager.getInstance().cancel();
        setWifiApInfoCallback(null);
        resetPendingWifiApInfo();
        disableBleWifiProtection();
        // 取消时清除WebSocket弹窗抑制标志
        setRealtimeVideoWebSocketDialogSuppressed(false);
        preparationDialog.dismiss();
    }

    private void connectSelectedDevice(DialogInterface dialog, int which) {
        if (which >= 0 && which < foundDevices.size()) {
            BluetoothDevice device = foundDevices.get(which);
            // On API 31+ without connect permission the method returns with the dialog still open
            // and the scan still running.
            if (Build.VERSION.SDK_INT >= 31 && paying.PermissionChecker.checkPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
                return;
            }
            if (device.getName() != null) {
                device.getName();
            }
            // Scanning stops before the connection attempt starts.
            bleScanner.stopScan();
            connectToDevice(device);
            dialog.dismiss();
        }
    }

    private void stopScanOnDismiss(DialogInterface dialog) {
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
    }

    private boolean onSearchMenuItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            startBluetoothSearch();
        }
        // Returns true for every item, so all menu clicks count as handled.
        return true;
    }

    /**
     * 设置菜单项点击处理
     */
    private static boolean onSettingsMenuItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_instructions) {
            Log.d(TAG, "✅ 点击了操作说明");
            return true;
        } else {
            Log.d(TAG, "设置选项: " + item.getTitle());
            return true;
        }
    }

    // 语音触发录音入口内部实现
    private void startAudioRecordingFromVoiceInternal() {
        Log.d(TAG, "语音触发录音入口，复用录音页手动开始链路");
        startAudioRecordingInternal(true);
    }

    // 搜索结束后提示未找到设备
    private void showNoDeviceFoundHint() {
        // Only replaces the list when nothing was found and the device dialog is visible. The hint
        // row has no matching device, and with foundDevices empty the bounds check in
        // connectSelectedDevice ignores a click on it.
        if (!foundDevices.isEmpty() || deviceDialog == null || !deviceDialog.isShowing()) {
            return;
        }
        deviceStrings.clear();
        deviceStrings.add("还没搜索到设备，请确认设备已开机并靠近手机");
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private void openSettingsForScanStatus(BleScanStatus status) {
        // Set before the settings screen opens so the flag is already in place when the activity
        // regains focus.
        pendingRescanAfterSettings = true;
        AppUtils.openScanSettings(this, status);
    }

    private void openDeviceSelectFromPhoto() {
        AppUtils.openDeviceSelect(this);
    }

    // 语音触发拍照入口内部实现
    private void takePhotoFromVoiceFlow() {
        // Passes source "voice" and false into the shared photo flow.
        triggerTakePhotoWithVoiceWakeFlow("voice", false);
    }

    // 如果准备流程已取消则中止回调
    private void requestWifiInfoIfActive() {
        if (VideoPreparationManager.getInstance().cancelled.get()) {
            Log.d(TAG, "实时录像准备: 用户已取消，跳过获取AP信息");
            return;
        }
        // First request of the AP-info retry chain, starting at attempt 1 with a limit of 4.
        requestVideoPreparationWifiInfo(1, 4);
    }

    // 开启设备热点后延迟3秒获取AP信息
    private void sendWifiApControlIfActive() {
        if (VideoPreparationManager.getInstance().cancelled.get()) {
            Log.d(TAG, "实时录像准备: 用户已取消，跳过WIFI AP控制");
            return;
        }
        sendWifiApControl(true);
        // Waits 3000 ms for the hotspot to come up; the delayed step checks the cancelled flag
        // again.
        commandHandler.postDelayed(this::requestWifiInfoIfActive, 3000);
    }

    // 语音触发录像入口内部实现
    private void startVideoRecordingFromVoiceInternal() {
        Log.d(TAG, "语音触发实时录像入口，复用手动准备流程");
        startVideoRecording();
    }

    private void openPhotoSelectFromVoice() {
        AppUtils.openDeviceSelect(this);
    }

    // 语音拍照后刷新可导入文件数量
    private static void refreshPendingImportCountLogged(int triggerDelayMs) {
        // The parameter is logged as the attempt number of the refresh.
        Log.d(TAG, "语音拍照后刷新可导入文件数(0x0916)，第" + triggerDelayMs + "次");
        DiagnosticLog.append2("0x0916", "语音拍照后触发可导入文件数刷新，第" + triggerDelayMs + "次");
        BleCommandSender.queryUnimportedCount();
    }

    // 更新BLE连接状态显示
    private void applyBleConnectionState(boolean connected) {
        setBleStatus(connected ? "已连接" : "未连接", connected ? R.color.ble_status_connected : R.color.ble_status_disconnected);
        updateDeviceNameFromBluetooth();
    }

    /**
     * Rebuilds deviceStrings from the given list in order. deviceAdapter must already exist, and
     * on API 31+ without connect permission the method returns before notifying it.
     */
    private void refreshDeviceList(List<BluetoothDevice> devices) {
        deviceStrings.clear();
        for (BluetoothDevice device : devices) {
            if (Build.VERSION.SDK_INT >= 31 && paying.PermissionChecker.checkPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
                return;
            }
            String deviceName = device.getName() != null ? device.getName() : "未知设备";
            deviceStrings.add(deviceName);
        }
        if (deviceStrings.isEmpty()) {
            // Placeholder row when the list is empty; it does not match any device.
            deviceStrings.add("未发现设备");
        }
        deviceAdapter.notifyDataSetChanged();
    }

    private void showConnectingPreparationText() {
        if (tvPreparationStage != null) {
            tvPreparationStage.setText("正在连接设备....");
        }
        if (tvPreparationMessage != null) {
            tvPreparationMessage.setText("");
        }
    }

    // 复用锁定连接或当前Wi-Fi进行校验与回调分发
    private void validateWifiAndDispatch(String ssid, WifiValidationListener listener) {
        // A null error string means the validation passed; any text is passed on as the failure
        // reason.
        String validationError = validateDeviceWifiConnection(ssid);
        boolean connectedAfterValidation = validationError == null;
        com.melnovel.melnovel.platforms.tmd.a_2 input = (com.melnovel.melnovel.platforms.tmd.a_2) listener;
        String targetSsid = (String) input.b;
        ChatCallback callback = (ChatCallback) input.c;
        ((MainActivity) input.a).notifyWifiValidated(targetSsid, callback, connectedAfterValidation, validationError);
    }

    // 等待已发起的 Wi-Fi 连接结果
    private void pollExistingWifiConnection(int[] attempts, String ssid, boolean allowLockedDeviceNetwork, 
                                             ChatCallback callback, Handler handler, Runnable[] runnables) {
        attempts[0]++;
        
        // A locked device network counts only when allowed, the SSID matches the locked one and
        // the Network object is still held.
        if (isCurrentWifiMatched(ssid) || (allowLockedDeviceNetwork && ssid.equals(mActiveDeviceWifiSsid) && mDeviceWifiNetwork != null)) {
            dispatchWifiConnectedWithValidation(ssid, allowLockedDeviceNetwork, callback);
        } else if (!isWifiConnectionInProgressForSsid(ssid)) {
            LogHelper.AppLogger.logWithTag("复用进行中的WiFi连接结束但未连接成功 - SSID: ", ssid, TAG);
            callback.onFailure(ssid, "WiFi连接失败，请手动连接");
        } else if (attempts[0] >= 30) {
            LogHelper.AppLogger.logWithTag("等待进行中的WiFi连接结果超时 - SSID: ", ssid, TAG);
            callback.onFailure(ssid, "等待WiFi连接结果超时");
        } else {
            handler.postDelayed(runnables[0], 500);
        }
    }

    // 重试等待原始 Wi-Fi 恢复
    private void retryWaitForOriginalWifi(int attempt) {
        // Each retry moves to the next attempt number for waitForOriginalWifiRestored.
        waitForOriginalWifiRestored(attempt + 1);
    }

    /**
     * These static helpers forward straight to the matching instance methods of the given
     * activity.
     */
    public static void autoConnectToDeviceWifi2(MainActivity mv) {
        // 自动连接设备Wi-Fi
        mv.autoConnectToDeviceWifiStep();
    }

    public static void dispatchBleImportTransferEnd(MainActivity mv, boolean complete) {
        mv.dispatchBleImportTransferEndStep(complete);
    }

    public static void handleBleImportInterrupted2(MainActivity mv, String reason) {
        mv.handleBleImportInterrupted(reason);
    }

}
