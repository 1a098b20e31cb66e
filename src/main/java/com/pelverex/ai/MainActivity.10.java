/*
 * Drives the main screen of a BLE glasses companion app. It checks runtime permissions and
 * Bluetooth state, then scans into a device-list dialog. For a connected device it lists GATT
 * services and characteristics so raw hex commands can be sent, and it opens feature activities
 * only after a connection check. Live video preparation shows a progress dialog, sends noise and
 * Wi-Fi AP control commands, and schedules its next step on the main-looper commandHandler.
 * Missing-packet retransmission keeps its round count, in-progress flag and handles in fields
 * shared with the batch dispatcher. The static forwarders let helper classes reach private
 * instance methods.
 */
package com.pelverex.ai;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import app.ai.assist.ReportCallback;
import callbacks.DialogButtonListener;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.VideoPreparationManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.BleScanStatus;
import app.dispatch2.MultiCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import paying.PermissionChecker;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private AlertDialog deviceDialog;
    private AlertDialog characteristicDialog;

    private BleScanner bleScanner;
    private BleConnectionManager bleConnectionManager;
    private ArrayAdapter<String> deviceAdapter;
    private ArrayAdapter<String> charAdapter;
    /**
     * foundDevices and deviceStrings are not index-aligned at scan start, because deviceStrings
     * begins with a placeholder row while foundDevices is empty.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * charStrings also holds one header row per service, so its positions do not match
     * availableCharacteristics; one service with two characteristics gives 3 rows but only 2
     * characteristics.
     */
    private List<BluetoothGattCharacteristic> availableCharacteristics = new ArrayList<>();
    private List<String> deviceStrings = new ArrayList<>();
    private List<String> charStrings = new ArrayList<>();

    /**
     * Runs its posts on the UI thread; both the battery poll and the video-preparation follow-up
     * step are queued here.
     */
    private final Handler commandHandler = new Handler(Looper.getMainLooper());
    private final Runnable batteryPollRunnable = new MainActivityTask(this, 1);
    /**
     * Retry state for one missing-packet transfer. The round counter is capped at 5 by
     * startMissingPacketRetransmission, and the flag blocks a new round while one is in flight.
     */
    private int mMissingPacketRetryRound = 0;
    private boolean mMissingPacketRetryInProgress = false;
    private byte mMissingPacketRetryHandle = 0;
    /**
     * Updated only when a retry round starts with a nonzero handle, so it keeps the last such
     * handle across rounds that pass 0.
     */
    private byte mLastValidTransferFileHandle = 0;
    private int mMissingPacketRetryRoundStartReceivedCount = 0;
    /**
     * Its completedCount is snapshotted at the start of each retry round into
     * mMissingPacketRetryRoundStartReceivedCount.
     */
    private PieceTracker fileUploadManager;

    private SwitchCompat switchAzureManual;
    private android.widget.TextView tvAzureManualStatus;
    private View btnAzureManualActivate;
    private android.os.CountDownTimer azureCountDownTimer;

    private AlertDialog preparationDialog;
    private android.widget.TextView tvPreparationStage;
    private android.widget.TextView tvPreparationMessage;

    private void showCharacteristicsDialog(List<BluetoothGattService> services) {
        // Without a live GATT connection no dialog is built, and the lists keep their previous
        // contents.
        if (bleConnectionManager.gatt == null) {
            Log.w(TAG, "未连接设备，无法显示特征值列表");
            return;
        }
        availableCharacteristics.clear();
        charStrings.clear();
        for (BluetoothGattService service : services) {
            UUID uuid = service.getUuid();
            charStrings.add("服务: " + uuid.toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                UUID charUuid = characteristic.getUuid();
                int props = characteristic.getProperties();
                StringBuilder sb = new StringBuilder();
                // Flags are appended in a fixed order R, W, WNR, N; read plus notify renders as
                // "[RN]", and a characteristic with none of these renders as "[]".
                if ((props & BluetoothGattCharacteristic.PROPERTY_READ) > 0) sb.append("R");
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) sb.append("W");
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) sb.append("WNR");
                if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) sb.append("N");
                charStrings.add("  ➤ 特征: " + charUuid + " [" + sb + "]");
                availableCharacteristics.add(characteristic);
            }
        }
        // The placeholder row comes after any service header rows, so a device whose services have
        // no characteristics still shows those headers.
        if (availableCharacteristics.isEmpty()) {
            charStrings.add("该设备无可用特征值");
        }
        // A fresh adapter is created on each call, but it wraps the same charStrings list that was
        // just refilled.
        charAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, charStrings);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择特征值发送指令");

        ListView lv = new ListView(this);
        lv.setAdapter(charAdapter);
        // The click position is an index into charStrings, which includes the service header rows.
        lv.setOnItemClickListener(this::onCharacteristicItemClick);

        builder.setView(lv);
        builder.a("返回", new DialogButtonListener(1));
        builder.b("断开连接", new MainDialogClickListener(this, 1));

        builder.a.m = false;
        characteristicDialog = builder.create();
        characteristicDialog.show();
    }

    private void showCommandInputDialog(BluetoothGattCharacteristic characteristic) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发送指令到 " + characteristic.getUuid().toString());

        EditText input = new EditText(this);
        input.setHint("请输入十六进制指令，如: A5 06 00 01 00 01 01 C1 AC");
        builder.setView(input);

        // The EditText is handed to the send listener so the typed text can be read when the
        // button is pressed. The hint shows the expected format: space-separated hex bytes.
        builder.b("发送", new DialogClickListener(this, 2, input));
        builder.a("取消", null);
        builder.c();
    }

    private void showPreparationDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_video_preparation, null);
        // Kept in fields so the stage and message views stay reachable after this method returns.
        tvPreparationStage = view.findViewById(R.id.tv_preparation_stage);
        tvPreparationMessage = view.findViewById(R.id.tv_preparation_message);
        View btnClose = view.findViewById(R.id.btn_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        builder.a.m = false;
        preparationDialog = builder.create();

        btnClose.setOnClickListener(new FriendLogHeaderListener(this, 16));

        preparationDialog.show();
        // The window is read only after show(); the width is set to 85% of the screen, so a 1080
        // px wide display gives 918 px.
        if (preparationDialog.getWindow() != null) {
            preparationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            preparationDialog.getWindow().setLayout((int) (dm.widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Preparation starts only after the dialog is visible, so its first status text has a view
        // to land in.
        startVideoPreparation();
    }

    private void showScanningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("蓝牙设备列表");
        // Uses deviceAdapter as it stands, so startBluetoothScanInternal must build the adapter
        // before calling this.
        builder.a.q = deviceAdapter;
        builder.a.r = new MainDialogClickListener(this, 0);
        builder.a.n = new DialogDismissListener(this, 3);
        deviceDialog = builder.create();
        deviceDialog.show();
    }

    private void showSearchPopup(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor, Gravity.END);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_search, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new FriendMenuItemListener(this, 1));
        popupMenu.show();
    }

    private void showSettingsPopup(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor, Gravity.END);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_settings, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MainMenuItemClickListener());
        popupMenu.show();
    }

    private void startAudioRecording() {
        // Opens the recorder without the auto-start-decoding extra.
        startAudioRecordingInternal(false);
    }

    private void startAudioRecordingInternal(boolean autoStartDecoding) {
        // ensureGlassesConnected gates the launch; when it returns false nothing is recorded or
        // started.
        if (!ensureGlassesConnected("录音")) return;

        Log.d(TAG, "启动音频录制功能");
        com.pelverex.ai.service.HexUtil.recordFeatureUsage(
                com.pelverex.ai.service.App.getInstance().getItsid(),
                com.pelverex.ai.service.App.getInstance().getDeviceType(),
                "录音"
        );
        Intent intent = new Intent(this, AudioActivity.class);
        // A null manager counts as disconnected, so the extra is false rather than the call
        // failing.
        boolean isConnected = bleConnectionManager != null && bleConnectionManager.isConnected();
        intent.putExtra("BLUETOOTH_CONNECTED", isConnected);
        // The extra is added only when true, so the receiver sees it absent, not false, in the
        // default case.
        if (autoStartDecoding) {
            intent.putExtra("AUTO_START_DECODING", true);
        }
        startActivity(intent);
    }

    private void startAzureManualCountdown(long endTime) {
        // Without the activate button nothing changes, not even the switch or the status text.
        if (btnAzureManualActivate == null) return;
        // Cancelling first ensures only one countdown timer is alive; a second call restarts it
        // against the new endTime.
        cancelAzureManualCountdown();
        if (switchAzureManual != null) {
            switchAzureManual.setChecked(true);
        }
        if (tvAzureManualStatus != null) {
            tvAzureManualStatus.setText("已开启");
        }
        azureCountDownTimer = new VerificationCountdown(this, endTime).start();
    }

    private void startBatteryPolling() {
        // Removing any pending poll first keeps repeated calls from stacking runnables; the first
        // poll runs 30,000 ms after this call.
        stopBatteryPolling();
        commandHandler.postDelayed(batteryPollRunnable, 30000L);
        Log.d(TAG, "电量定时轮询已启动（间隔10秒）");
    }

    private void startBluetoothScanInternal() {
        // Each scan starts from empty lists and a single placeholder row, and it builds a new
        // scanner instead of reusing the old one.
        foundDevices.clear();
        deviceStrings.clear();
        deviceStrings.add("正在扫描附近蓝牙设备...");
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceStrings);

        bleScanner = new BleScanner(this);
        // The listener is attached before startScan so early results have a receiver, and the
        // dialog is shown before scanning begins.
        bleScanner.scanListener = new MainScanCallback(this);
        showScanningDialog();
        bleScanner.startScan();

        Handler uiHandler = new Handler(Looper.getMainLooper());
        // A MainActionRunnable with code 24 runs 20,000 ms after the scan starts, on a separate
        // main-looper Handler rather than commandHandler.
        uiHandler.postDelayed(new MainActionRunnable(this, 24), 20000L);
    }

    private void startBluetoothSearch() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        // On API 31 and later, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older releases
        // need ACCESS_FINE_LOCATION instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : permissionsToRequest) {
            // A nonzero result means not granted, because PERMISSION_GRANTED is 0.
            if (PermissionChecker.checkPermission(this, permission) != 0) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            // Only the missing permissions are requested, under request code 1001, and no scan
            // starts in this call.
            AppUtils.requestPermissions(this, missingPermissions.toArray(new String[0]), 1001, null);
        } else {
            BleScanStatus scanStatus = AppUtils.checkBluetoothStatus(this);
            if (scanStatus != BleScanStatus.OK) {
                // The TaskRunnable carries the failed status, so the preflight dialog's action can
                // act on that specific condition.
                AppUtils.showScanPreflightDialog(this, scanStatus, new TaskRunnable(this, 28, scanStatus), null);
            } else {
                startBluetoothScanInternal();
            }
        }
    }

    private void startDialogueTranslation() {
        if (!ensureGlassesConnected("对话翻译")) return;

        Log.d(TAG, "启动对话翻译功能");
        com.pelverex.ai.service.HexUtil.recordFeatureUsage(
                com.pelverex.ai.service.App.getInstance().getItsid(),
                com.pelverex.ai.service.App.getInstance().getDeviceType(),
                "对话翻译"
        );
        Intent intent = new Intent(this, DialogueTranslationActivity.class);
        startActivity(intent);
    }

    private void startImageRecognition() {
        // Unlike the feature launches, this path checks isBleReadyForCommand and only logs on
        // failure, with no dialog.
        if (!isBleReadyForCommand()) {
            Log.w(TAG, "蓝牙未连接，无法开始图像识别拍照");
            return;
        }
        BleCommandSender.startImageRecognition();
        Log.d(TAG, "✅ 发送图像识别拍照开始命令(优先HTTP方式)");
    }

    private void startImageRecognitionWithPhotoProcess() {
        if (!isBleReadyForCommand()) {
            Log.w(TAG, "蓝牙未连接，无法启动图像识别拍照流程");
            AppUtils.showConfirmDialog(this, "智能眼镜未连接", "请先将眼镜开机，并返回首页重新连接后再拍照识别。", "去连接", new MainActionRunnable(this, 3), "取消", null);
            return;
        }
        com.pelverex.ai.service.HexUtil.recordFeatureUsage(
                com.pelverex.ai.service.App.getInstance().getItsid(),
                com.pelverex.ai.service.App.getInstance().getDeviceType(),
                "图像识别"
        );
        Log.d(TAG, "智能图像识别卡片被点击，触发图像识别命令");

        com.pelverex.ai.service.DeviceConnectHandler connectHandler = com.pelverex.ai.service.DeviceConnectHandler.getInstance();
        // Replaces any earlier callback on the shared singleton, and is set before startCapture
        // and the capture command are issued.
        connectHandler.callback = new MultiCallback(this, false, connectHandler, 25);
        connectHandler.startCapture();

        BleCommandSender.startImageRecognition();
        Log.d(TAG, "拍照命令已发送，等待图片接收完成...");
        Log.d(TAG, "图像识别流程已启动，等待图片接收完成后跳转");
    }

    private boolean startMissingPacketRetransmission(List<Integer> missingIndices, byte fileHandle) {
        // Returns false when no retry will run and true when a round is running or has just
        // started. A null or empty list, a DeviceConnectHandler found flag, or five finished
        // rounds all give false; a sixth call after five rounds returns false.
        if (missingIndices == null || missingIndices.isEmpty()) {
            return false;
        }
        if (com.pelverex.ai.service.DeviceConnectHandler.getInstance().found) {
            Log.d(TAG, "拍照传输缺包，跳过重传直接判定失败");
            return false;
        }
        if (mMissingPacketRetryRound >= 5) {
            return false;
        }
        // An active round makes this return true without counting a new round, so overlapping
        // reports do not use up the five-round budget.
        if (mMissingPacketRetryInProgress) {
            Log.d(TAG, "缺包重传正在进行中，等待当前轮次完成");
            return true;
        }

        mMissingPacketRetryRound++;
        mMissingPacketRetryInProgress = true;
        mMissingPacketRetryHandle = fileHandle;
        if (fileHandle != 0) {
            mLastValidTransferFileHandle = fileHandle;
        }
        mMissingPacketRetryRoundStartReceivedCount = fileUploadManager.completedCount;
        int missingSize = missingIndices.size();
        // Masks the signed byte for logging, so a handle of (byte) -1 is logged as 255.
        int handleUnsigned = fileHandle & 0xFF;

        Log.d(TAG, "开始缺包重传: round=" + mMissingPacketRetryRound +
                ", handle=" + handleUnsigned +
                ", missing=" + missingSize +
                ", batchCount=" + missingSize);
        // The whole missing list is dispatched from offset 0 to its size, with an initial delay of
        // 0 ms.
        dispatchMissingPacketBatchWithBackpressure(mMissingPacketRetryRound, missingIndices, 0, missingSize, 0L);
        return true;
    }

    private void startSimultaneousInterpretation() {
        // Same gate-record-launch order as the other feature entry points; usage is recorded only
        // after the connection check passes.
        if (!ensureGlassesConnected("同声传译")) return;

        Log.d(TAG, "启动同声翻译功能");
        com.pelverex.ai.service.HexUtil.recordFeatureUsage(
                com.pelverex.ai.service.App.getInstance().getItsid(),
                com.pelverex.ai.service.App.getInstance().getDeviceType(),
                "同声翻译"
        );
        Intent intent = new Intent(this, SimultaneousInterpretationActivity.class);
        boolean isConnected = bleConnectionManager != null && bleConnectionManager.isConnected();
        intent.putExtra("BLUETOOTH_CONNECTED", isConnected);
        startActivity(intent);
    }

    private void startSpeakDouble() {
        if (!ensureGlassesConnected("双讲")) return;

        Log.d(TAG, "启动双讲功能");
        com.pelverex.ai.service.HexUtil.recordFeatureUsage(
                com.pelverex.ai.service.App.getInstance().getItsid(),
                com.pelverex.ai.service.App.getInstance().getDeviceType(),
                "双讲"
        );
        Intent intent = new Intent(this, SpeakDoubleActivity.class);
        startActivity(intent);
    }

    private void startVideoControl() {
        if (!ensureGlassesConnected("录像")) return;

        Log.d(TAG, "启动录像控制功能");
        com.pelverex.ai.service.HexUtil.recordFeatureUsage(
                com.pelverex.ai.service.App.getInstance().getItsid(),
                com.pelverex.ai.service.App.getInstance().getDeviceType(),
                "录像"
        );
        Intent intent = new Intent(this, VideoRecordActivity.class);
        boolean isConnected = bleConnectionManager != null && bleConnectionManager.isConnected();
        intent.putExtra("BLUETOOTH_CONNECTED", isConnected);
        startActivity(intent);
    }

    private void startVideoPreparation() {
        VideoPreparationManager manager = VideoPreparationManager.getInstance();
        manager.context = getApplicationContext();
        // Clears any earlier cancellation so this preparation run is not treated as cancelled from
        // the start.
        VideoPreparationManager.getInstance().cancelled.set(false);

        resetPendingWifiApInfo();
        // Stale AP info is cleared and the callback installed before any Wi-Fi AP command is sent,
        // so a reply cannot match an earlier request.
        setWifiApInfoCallback(new ReportCallback(8));

        updatePreparationDialog("正在连接设备....", "正在连接设备....");

        // 进入直播页前先下发降噪模式
        sendNoiseControl(1);
        Log.d(TAG, "实时录像准备: 已下发降噪控制 mode=1");

        // The noise-control command goes out first, then the AP control command; the next
        // preparation step is posted 1,200 ms later on commandHandler.
        sendWifiApControl(false);
        commandHandler.postDelayed(new MainActionRunnable(this, 23), 1200L);
    }

    private void startVideoRecording() {
        if (!ensureGlassesConnected("开始直播")) return;

        Log.d(TAG, "启动实时录像功能");
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager does not block the launch; only a non-null manager reporting Wi-Fi
        // off stops it.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            Log.w(TAG, "WiFi未打开，无法启动直播");
            Toast.makeText(this, "请打开WiFi后再使用直播功能", Toast.LENGTH_SHORT).show();
            return;
        }

        // Usage is recorded before the preparing check, so a duplicate tap that is later ignored
        // is still counted.
        com.pelverex.ai.service.HexUtil.recordFeatureUsage(
                com.pelverex.ai.service.App.getInstance().getItsid(),
                com.pelverex.ai.service.App.getInstance().getDeviceType(),
                "直播"
        );
        if (VideoPreparationManager.getInstance().preparing.get()) {
            Log.d(TAG, "实时录像准备中，忽略重复启动请求");
            return;
        }
        // When preparation has already finished, the progress dialog is skipped and the video
        // screen opens directly.
        if (VideoPreparationManager.getInstance().ready.get()) {
            navigateToVideoActivity();
            return;
        }
        showPreparationDialog();
    }

    private void stopBatteryPolling() {
        // Removes only the battery poll; preparation steps posted on the same handler stay queued.
        commandHandler.removeCallbacks(batteryPollRunnable);
    }

    /**
     * Static bridges let helper classes holding a MainActivity reach its private handlers; each
     * one only forwards the call.
     */
    public static void forwardDeviceListUpdate(MainActivity activity, List list) {
        activity.applyDeviceDialogUpdate(list);
    }

    public static void forwardVideoPreparationStep(MainActivity activity) {
        activity.onVideoPreparationStep();
    }

    public static boolean isReconnectBleErrorStatic(MainActivity activity, String msg) {
        return activity.isReconnectRelatedBleError(msg);
    }
}
