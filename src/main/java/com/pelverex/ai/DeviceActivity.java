/*
 * Shows the remembered Bluetooth devices as a two-column grid, gives each one a live connection
 * state, and sends a chosen device into the matching connection flow. refreshDeviceList merges the
 * stored history with the shared BLE, urine-analyzer and system Bluetooth managers held by App.
 * connectDevice branches on the device name into the Melnovel, eye-massager, blood-pressure or
 * shared-BLE path. For audio-capable kinds, onDeviceConnected stores the device in the pending
 * fields (waitingForClassic, pendingMac, pendingDevice). onResume and scheduleRetry then poll
 * until resumeAudioIfReady sees classic audio linked, restores BLE and opens the success dialog or
 * next screen. Delayed work runs on main-looper handlers, and resetPendingState and onDestroy
 * clear it.
 */
package com.pelverex.ai;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryAdapter;
import app.receiver.TaskRunnable;

import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.service.AiEarphoneDeviceManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.DeviceHistoryStore;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.ConnectionState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Most state lives in public fields, so the helper listener and runnable objects built with this
 * activity as an argument can reach it directly.
 */
public class DeviceActivity extends BaseActivity {

    public static final UUID NORDIC_UART_SERVICE_UUID = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID SERVICE_UUID_B = UUID.fromString("de5bf728-d711-4e47-af26-65e3012a5dc7");
    public static final UUID PLACEHOLDER_UUID = UUID.fromString("66666666-6666-6666-6666-666666666666");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("01000100-0000-2000-8000-009078563412");
    public static final UUID SERVICE_UUID_E = UUID.fromString("f055200a-2323-4545-6767-8989fffefdfc");
    public static final UUID SERVICE_UUID_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID_AF30 = UUID.fromString("0000af30-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID_DF97 = UUID.fromString("0000DF97-0000-1000-8000-00805F9B34FB");


    /**
     * Each dialog slot is closed and nulled by its own dismiss method, so at most one dialog of
     * each kind is tracked at a time.
     */
    public AlertDialog waitingDialog;
    public AlertDialog confirmDialog;
    public AlertDialog permissionDialog;
    public DeviceHistoryStore historyManager;
    public RecyclerView deviceList;
    public HistoryAdapter deviceAdapter;
    public TextView emptyView;
    /** 警告横幅：仅当列表中存在“音频未就绪”状态时显示。 */
    public LinearLayout warningBanner;

    // BLE 连接
    public BluetoothDevice targetDevice;
    /**
     * Set to true when a loading dialog is raised for a connection attempt, and set back to false
     * on the blood-pressure path, which never connects here.
     */
    public boolean connecting = false;
    /** A device scan, and a scan for the control channel, is running. */
    public boolean scanning = false;
    public boolean controlScanning = false;

    // 经典蓝牙扫描
    public BleScanner classicConnector;
    /**
     * Pending scan-timeout task; cancelTimeout removes it before a new one is posted, so two
     * timeouts are never queued together.
     */
    public DeviceTimeoutRunnable timeoutRunnable;

    /**
     * Each scan started by startClassicConnect gets 15000 ms before its timeout task runs.
     */
    private static final long SCAN_TIMEOUT_MS = 15000;

    /**
     * This class only clears it in onDestroy, where its timeout task is removed from its own
     * handler and its request is dropped.
     */
    public AiEarphoneDeviceManager scanHelper;

    // 等待经典蓝牙（A2DP/HFP）就绪的状态
    public boolean waitingForClassic = false;
    /**
     * Wall-clock milliseconds when the current classic wait began; 0 after resetPendingState, and
     * restarted by onResume when the audio check still fails.
     */
    public long classicWaitStart = 0;
    public String pendingMac = null;          // 用户点击的设备 MAC
    public BluetoothDevice pendingDevice = null;
    public String customName = null;          // 自定义别名
    /**
     * The single queued retry; scheduleRetry replaces it instead of stacking a second one.
     */
    public PeriodicTaskRunnable retryRunnable;

    public boolean bleRestorePending = false;      // 标记: 需要恢复 BLE 连接
    public BluetoothDevice bleRestoreDevice = null; // 需要恢复连接的BLE设备
    /**
     * Set to true just before the restore connect is issued in restoreBleConnection.
     */
    public boolean bleRestoring = false;           // 标记: 正在执行BLE恢复连接
    /**
     * Bound to the main looper, so every task posted here runs on the UI thread and may touch
     * views and dialogs.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean reconnectHandled = false;
    /**
     * Reset to false each time startClassicConnect begins a new scan.
     */
    public boolean classicConnecting = false;

    /**
     * The one listener this page keeps on the shared BleConnectionManager. It is removed before a
     * replacement is added and again in onDestroy, so an abandoned attempt's callback does not
     * keep receiving events.
     */
    public DeviceConnectCallback bleCallback;
    private Map<String, Integer> deviceRssiMap = new LinkedHashMap<>();
    private Map<String, String> deviceModelMap = new LinkedHashMap<>();

    /** 安全读取 Melnovel BLE 设备的 MAC，失败时返回空串 */
    public static String getBleDeviceMac(DeviceActivity activity, BleDevice device) {
        // Starts as the empty string, so a null device, a null MAC or any exception from getMac
        // all return "" and never null; callers can test isEmpty.
        String result = "";
        if (device != null) {
            try {
                String mac = device.getMac();
                if (mac != null) {
                    result = mac;
                }
            } catch (Exception e) {
                // 读取失败时返回空串
            }
        }
        return result;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_device_activity);
        historyManager = new DeviceHistoryStore(this);

        TextView leftView = findViewById(R.id.left);
        LinearLayout warning = findViewById(R.id.zudu_bt);

        emptyView = findViewById(R.id.empty_view);
        deviceList = findViewById(R.id.record_list);
        warningBanner = findViewById(R.id.gr);
        if (warningBanner != null) {
            // Banner taps go to DeviceClickListener with argument 0; the same class, with
            // arguments 1 and 2, also serves the deny button and a text view below.
            warningBanner.setOnClickListener(new DeviceClickListener(this, 0));
        }

        // 历史卡片两列展示
        deviceList.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter gets a DeviceScanCallback bound to this activity, the same callback type
        // used as the scanner listener and by the classic connect dialog.
        deviceAdapter = new HistoryAdapter(new DeviceScanCallback(this));
        deviceList.setAdapter(deviceAdapter);

        ((TextView) findViewById(R.id.btn_take_photo)).setOnClickListener(new DeviceClickListener(this, 2));

        RadioGroup radioGroup = findViewById(R.id.c);
        radioGroup.setOnCheckedChangeListener(new NavigationListener(this, 2));
        // The listener is attached before check() is called, so the initial selection also fires
        // it.
        radioGroup.check(R.id.r);



        AppUtils.applyDialogTheme(this);

        // Android 12+ 需先获取 BLUETOOTH_CONNECT 运行时权限，才能读取设备名称/地址
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 2002 is handled in onRequestPermissionsResult. On grant, the system
            // Bluetooth state is reloaded and the list is refreshed; on denial, an explanation
            // dialog is shown. Below Android 12 no request is made.
            if (paying.PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showPermissionRationale(this,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                        2002, null);
            }
        }

        // 加载设备历史记录与连接状态
        refreshDeviceList();
    }

    /**
     * 刷新设备列表显示：合并历史记录与当前连接状态
     */
    public final void refreshDeviceList() {
        // History order is the display order; connection states are built in the same pass and
        // keyed by MAC.
        List<DeviceHistoryItem> history = historyManager.loadHistory();

        BluetoothScoManager btMgr = App.getInstance().getSystemBluetoothManager();
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        // A BLE device only counts as connected when the manager reports connected and still holds
        // a GATT; otherwise this is null and no row can match the BLE link.
        BluetoothDevice connectedBle = (bleMgr != null && bleMgr.isConnected() && bleMgr.gatt != null)
                ? bleMgr.gatt.getDevice() : null;
        UrineAnalyzerManager urineMgr = App.getInstance().getUrineAnalyzerManager();
        // The urine analyzer matches through its last MAC, and only while its manager reports
        // connected.
        String connectedUrineMac = (urineMgr != null && urineMgr.isConnected()) ? urineMgr.lastMac : null;
        // When the system manager is missing or the adapter is off, every row stays DISCONNECTED
        // whatever the BLE or urine managers report.
        boolean adapterEnabled = btMgr != null && btMgr.adapterEnabled;

        // Insertion-ordered map. If the same MAC appears twice in history, the later entry's state
        // overwrites the earlier one.
        Map<String, ConnectionState> states = new LinkedHashMap<>();
        for (DeviceHistoryItem h : history) {
            String mac = h.getDeviceAddress();
            // Rows without an address are skipped, so they get no entry in states.
            if (mac == null || mac.isEmpty()) {
                continue;
            }
            ConnectionState state = ConnectionState.DISCONNECTED;
            if (adapterEnabled) {
                // Case-insensitive comparison, so a stored "aa:bb:…" matches a live "AA:BB:…".
                boolean bleConnected = connectedBle != null && mac.equalsIgnoreCase(connectedBle.getAddress());
                boolean urineConnected = connectedUrineMac != null && mac.equalsIgnoreCase(connectedUrineMac);
                // A connected row starts as READY; if the stored name is null or blank, it stays
                // READY with no audio check.
                if (bleConnected || urineConnected) {
                    String name = h.getDeviceName();
                    if (mac.isEmpty()) {
                        state = ConnectionState.DISCONNECTED;
                    } else {
                        state = ConnectionState.READY;
                    }
                    if (name != null && !name.trim().isEmpty()) {
                        String displayName = AppUtils.getDeviceDisplayName(name);
                        String nameLower = name.toLowerCase(Locale.ROOT);
                        // AI翻译学习机(屏幕耳机)也属于音频设备,需要检查完整A2DP+HFP链路
                        boolean audioDevice = "AI眼镜".equals(displayName)
                                || "AI耳机".equals(displayName)
                                || "AI翻译学习机".equals(displayName)
                                || nameLower.contains("echo")
                                || nameLower.contains("zh");
                        if (audioDevice) {
                            boolean audioReady;
                            // The earphone and translation-learner kinds use app-wide readiness
                            // checks on btMgr rather than this row's MAC. Other audio devices ask
                            // btMgr whether this exact MAC is connected, using its cache-aware
                            // query.
                            if ("AI耳机".equals(AppUtils.getDeviceDisplayName(name))) {
                                audioReady = AppUtils.isAiEarphoneReady(btMgr);
                            } else if ("AI翻译学习机".equals(AppUtils.getDeviceDisplayName(name))) {
                                // 屏幕耳机需同时满足 A2DP+HFP
                                audioReady = AppUtils.isScreenEarphoneReady(btMgr);
                            } else {
                                audioReady = btMgr != null && btMgr.isDeviceConnectedWithCacheCheck(mac);
                            }
                            // An audio device that is linked over BLE but not over classic audio
                            // becomes AUDIO_NOT_READY, which is what turns on the warning banner.
                            state = audioReady ? ConnectionState.READY : ConnectionState.AUDIO_NOT_READY;
                        } else {
                            state = ConnectionState.READY;
                        }
                    }
                }
            }
            states.put(mac, state);
        }

        // States are assigned before items are replaced, so the rebind after the item swap sees
        // the states for the new list.
        deviceAdapter.connectionStates = states;
        deviceAdapter.notifyDataSetChanged();

        deviceAdapter.items.clear();
        deviceAdapter.items.addAll(history);
        deviceAdapter.notifyDataSetChanged();

        // The empty view depends on the raw history size. A history made only of address-less rows
        // still hides it.
        emptyView.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);

        // 横幅可见性：只要存在“音频未就绪”的状态，就显示警告条
        if (warningBanner != null) {
            // Only AUDIO_NOT_READY raises the banner; DISCONNECTED rows never do.
            boolean hasAnyIssue = states.containsValue(ConnectionState.AUDIO_NOT_READY);
            warningBanner.setVisibility(hasAnyIssue ? View.VISIBLE : View.GONE);
        }
    }

    /** 启动扫描，并设置扫描超时 */
    public final void startClassicConnect() {
        // Each call builds a fresh scanner whose results go to a new DeviceScanCallback. The
        // eye-massager path calls stopClassicConnect first, so the earlier scanner is stopped.
        classicConnecting = false;
        classicConnector = new BleScanner(this);
        classicConnector.listener = new DeviceScanCallback(this);
        classicConnector.startScan();
        // 超时保护
        cancelTimeout();
        timeoutRunnable = new DeviceTimeoutRunnable(this, 1);
        mainHandler.postDelayed(timeoutRunnable, SCAN_TIMEOUT_MS);
    }


    /** 停止扫描并取消超时 */
    public final void stopClassicConnect() {
        // Null-safe and repeatable: it stops and drops the scanner if one exists, and always
        // cancels the timeout.
        if (classicConnector != null) {
            classicConnector.stopScan();
            classicConnector = null;
        }
        cancelTimeout();
    }

    /** 调度下一次重试，500ms 间隔 */
    public final void scheduleRetry() {
        // Does nothing unless a classic wait with a MAC is active, so no retry is queued after
        // resetPendingState has run.
        if (!waitingForClassic || pendingMac == null) return;
        // Removing the old task before posting keeps at most one retry queued; each call posts a
        // single run 500 ms later.
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
        }
        retryRunnable = new PeriodicTaskRunnable(this, 3);
        mainHandler.postDelayed(retryRunnable, 500);
    }

    /**
     * 尝试恢复音频：验证设备是否已真正就绪，仅在就绪时才开始恢复并关闭弹窗。
     * 返回 true 表示已处理完成（停止轮询）。
     */
    public final boolean resumeAudioIfReady() {
        // Returns false when no classic wait is pending, and also while audio is not yet ready, so
        // callers keep waiting.
        if (!waitingForClassic || pendingMac == null) {
            return false;
        }
        BluetoothScoManager btMgr = App.getInstance().getSystemBluetoothManager();

        // 检查经典蓝牙是否已连接
        if (!isClassicConnected(btMgr, pendingMac)) {
            return false;
        }

        // 带屏耳机(SCREEN_EARPHONE): 除 A2DP 外还需 HFP 通话音频就绪, 否则通话无声音
        if (App.getInstance().getEquipmentKind() == 9 && !btMgr.isHfpConnected(pendingMac)) {
            // A2DP 已连但 HFP 还没连 — 继续等待
            btMgr.connectHfp(pendingMac);  // 尝试主动触发 HFP 连接
            Log.d("DeviceActivity", "带屏耳机 A2DP 已连，等待 HFP 通话音频...");
            return false;
        }

        // 记录设备信息并重置状态
        BluetoothDevice device = pendingDevice;
        String mac = pendingMac;
        resetPendingState();

        // 恢复 BLE 控制指令通道
        restoreBleConnection(device);
        // Kind 9 marks the audio device ready and opens the screen-earphone page. Other kinds show
        // the success dialog, and kind 8 first records app-wide earphone audio readiness with the
        // device name and MAC.
        if (App.getInstance().getEquipmentKind() == 9) {
            // 带屏耳机: A2DP+HFP 已就绪, 标记音频就绪并跳转
            Log.i("DeviceActivity", "带屏耳机音频就绪(A2DP+HFP): " + mac);
            btMgr.onAudioDeviceReady(mac);
            if (!isFinishing() && !isDestroyed()) {
                openScreenEarphone();
            }
        } else {
            if (App.getInstance().getEquipmentKind() == 8) {
                App.getInstance().setAiEarphoneAudioReady(true, getDeviceName(device), mac);
            }
            if (device != null && !isFinishing() && !isDestroyed()) {
                showConnectedDialog(device, true);
            }
        }
        // True means the wait is finished and its state already cleared, so polling should stop.
        return true;
    }

    /** 获取显示用的设备名称（优先自定义别名） */
    public final String getDisplayName() {
        // A non-blank alias wins, trimmed. Otherwise the display name comes from the pending
        // device; when that is null, getDeviceName supplies its unknown-device placeholder.
        if (customName != null && !customName.trim().isEmpty()) {
            return customName.trim();
        }
        return AppUtils.getDeviceDisplayName(getDeviceName(pendingDevice));
    }

    /** 重置所有待定状态 */
    public final void resetPendingState() {
        // Besides clearing the wait fields and the queued retry, this closes the confirm and
        // permission dialogs, so calling it ends any classic-connect prompt on screen.
        waitingForClassic = false;
        classicWaitStart = 0;
        pendingMac = null;
        pendingDevice = null;
        customName = null;
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
        dismissConfirmDialog();
        dismissPermissionDialog();
    }

    /**
     * Safe to call repeatedly; the field is nulled after the task is removed.
     */
    public final void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /** 设备已连接后的处理：音频类设备需等待经典蓝牙就绪，否则直接弹出确认弹窗 */
    public final void onDeviceConnected(BluetoothDevice device) {
        // A null device skips all classic handling and goes straight to the success dialog.
        if (device != null) {
            int kind = App.getInstance().getEquipmentKind();
            String nameLower;
            // Kinds 1, 2, 8 and 9 take the audio path directly. Otherwise the default-locale
            // lowercased name is checked for "echo" or "zh"; short-circuiting assigns nameLower
            // only when it is about to be read.
            if (kind == 1 || kind == 2 || kind == 8 || kind == 9
                    || (nameLower = getDeviceName(device).toLowerCase()).contains("echo")
                    || nameLower.contains("zh")) {
                // Without the connect permission the classic MAC and state cannot be read, so the
                // flow falls back to the success dialog with audio treated as ready.
                if (!hasBluetoothConnectPermission()) {
                    Log.w("DeviceActivity", "缺少 BLUETOOTH_CONNECT 权限，跳过经典蓝牙连接流程");
                    showConnectedDialog(device, true);
                    return;
                }
                String mac = getDeviceAddress(device);
                // getDeviceAddress returns "" on a null address or a read failure, and this case
                // also falls back to the plain success dialog.
                if (mac.isEmpty()) {
                    Log.w("DeviceActivity", "目标设备地址为空，跳过经典蓝牙连接流程");
                    showConnectedDialog(device, true);
                    return;
                }
                BluetoothScoManager btMgr = App.getInstance().getSystemBluetoothManager();
                // Re-initialises the system manager when its adapter flag is off before asking
                // about classic connections.
                if (!btMgr.adapterEnabled) {
                    btMgr.initProfileProxies();
                }
                // If classic audio already points at this MAC, the SCO routing step runs and there
                // is no wait.
                if (isClassicConnected(btMgr, mac)) {
                    Log.d("DeviceActivity", "经典蓝牙已连接，确保SCO音频路由建立: " + mac);
                    btMgr.onAudioDeviceReady(mac);
                    showConnectedDialog(device, true);
                    return;
                }
                // 进入等待经典蓝牙就绪状态，并请求用户授权
                resetPendingState();
                waitingForClassic = true;
                classicWaitStart = System.currentTimeMillis();
                pendingMac = mac;
                pendingDevice = device;
                showClassicPermissionDialog(btMgr, mac);
                return;
            }
        }
        showConnectedDialog(device, true);
    }

    public final void connectDevice(BluetoothDevice device, int rssi) {
        // getDeviceName never returns null, so the upper-case, lower-case and trim calls below
        // cannot fail on a missing name.
        String deviceName = getDeviceName(device);
        // 诊断日志初始化
        ConnectionDiagnostics.beginSession(this, "DeviceActivity");
        ConnectionDiagnostics.setTarget(device, rssi);
        ConnectionDiagnostics.setDeviceName(AppUtils.getDeviceDisplayName(getDeviceName(device)));
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        // Names containing "Y911" in any case set kind 5 and go through the Melnovel flow, which
        // never registers the shared BLE listener.
        if (deviceName.toUpperCase().contains("Y911")) {
            Log.d("DeviceActivity", "检测到Y911尿液分析仪设备，使用Yasee SDK连接");
            App.getInstance().setEquipmentKind(5);
            connectMelnovelDevice(device);
            return;
        }
        boolean isEyeMassager = isEyeMassagerName(deviceName);
        boolean isCh2418Device = deviceName.trim().toLowerCase().contains("ch2418");
        // Eye-massager names other than ch2418 are kept as targetDevice. A later ch2418 pick uses
        // that device as the selected device and itself as the control device.
        if (isEyeMassager && !isCh2418Device) {
            targetDevice = device;
            connecting = true;
            showLoadingDialog();
            stopClassicConnect();
            App.getInstance().setEquipmentKind(6);
            App.getInstance().setSelectedBluetoothDevice(device);
            App.getInstance().setControlBluetoothDevice(null);
            App.getInstance().setEyeMassagerDeviceManager(null);
            App.getInstance().setWriteCharacteristic(null);
            // 若已有 GATT 连接，先释放，延迟后再开始扫描
            BleConnectionManager currentBleManager = App.getInstance().getBleConnectionManager();
            // When an old GATT is live, it is shut down and released, and DeviceTimeoutRunnable
            // with argument 7 runs 600 ms later; with nothing connected the scan starts at once.
            if (currentBleManager != null && currentBleManager.isConnected()) {
                Log.d("DeviceActivity", "护眼仪控制通道扫描前，先断开旧GATT连接，释放蓝牙控制器资源");
                currentBleManager.shutdown();
                currentBleManager.release();
                new Handler(Looper.getMainLooper()).postDelayed(
                        new DeviceTimeoutRunnable(this, 7),
                        600);
            } else {
                startClassicConnect();
            }
            return;
        }
        // A trimmed name starting with "FSRKB_BT" in any case is the blood-pressure path. It
        // clears every pending connection piece, records history, opens the page and finishes this
        // one without touching BLE.
        boolean isPressDevice = deviceName.trim().toUpperCase().startsWith("FSRKB_BT");
        if (isPressDevice) {
            Log.d("DeviceActivity", "Blood pressure selected, skip shared BLE connection: " + getDeviceAddress(device));
            connecting = false;
            dismissWaitingDialog();
            cancelTimeout();
            targetDevice = null;
            stopClassicConnect();
            // 移除共享 BleConnectionManager 上的旧回调
            BleConnectionManager presureBleMgr = App.getInstance().getBleConnectionManager();
            if (presureBleMgr != null && bleCallback != null) {
                presureBleMgr.removeListener(bleCallback);
            }
            // 添加到历史记录
            if (device != null && historyManager != null) {
                String pressureName = AppUtils.getDeviceDisplayName(getDeviceName(device));
                String pressureAddr = getDeviceAddress(device);
                // The history entry stores the current time and this RSSI; addOrUpdateDevice then
                // refreshes the list before the page closes.
                historyManager.addOrUpdateDevice(new DeviceHistoryItem(System.currentTimeMillis(), rssi, pressureName, pressureAddr));
                refreshDeviceList();
            }
            Toast.makeText(this, "已进入AI血压计页面", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, BloodPressureActivity.class));
            finish();
            return;
        }
        connecting = true;
        showLoadingDialog();
        stopClassicConnect();
        // A ch2418 device pairs with an earlier eye-massager targetDevice and sets kind 6. Without
        // that target, the device is simply selected and the kind is left as it was.
        if (!isPressDevice && isCh2418Device && targetDevice != null) {
            App.getInstance().setSelectedBluetoothDevice(targetDevice);
            App.getInstance().setControlBluetoothDevice(device);
            App.getInstance().setEquipmentKind(6);
        } else {
            App.getInstance().setSelectedBluetoothDevice(device);
        }
        if (isPressDevice) {
            App.getInstance().setEquipmentKind(7);
        }


        // 移除旧的回调（如果有）
        if (bleCallback != null) {
            bleMgr.removeListener(bleCallback);
        }
        bleCallback = new DeviceConnectCallback(this, device, rssi, bleMgr, 1);
        bleMgr.addListener(bleCallback);

        // 同一台设备再次连接时，尝试复用现有连接
        if (!isPressDevice && bleMgr.tryReuseConnection(device)) {
            Log.d("DeviceActivity",
                    "命中同设备二次连接极速路径: " + device.getAddress());
            return;
        }

        bleMgr.connect(device);
    }

    /**
     * 连接Yasee设备（尿液分析仪等）
     * @param device 蓝牙设备
     */
    public final void connectMelnovelDevice(BluetoothDevice device) {
        // The name and address are captured once as finals for the callbacks; a null name becomes
        // "".
        Log.d("DeviceActivity", "开始连接Yasee设备: " + device.getName() + " - " + device.getAddress());
        App.getInstance().setSelectedBluetoothDevice(device);
        // 保存当前设备信息，供回调和重连使用
        final String device_address = device.getAddress();
        final String device_name = device.getName() != null ? device.getName() : "";
        // 检查设备是否已绑定且当前已连接
        UrineAnalyzerManager existingManager = App.getInstance().getUrineAnalyzerManager();
        // An already connected manager goes straight to the detector page, and this activity stays
        // open beneath it.
        if (existingManager != null && existingManager.isConnected()) {
            // 设备已连接，直接进入检测页
            Log.d("DeviceActivity", "Yasee设备已绑定且已连接，直接进入检测页");
            openHealthDetector();
            return;
        }

        // 如果有lastDevice但当前断开，说明已绑定但未连接，尝试重连
        if (existingManager != null && existingManager.lastDevice != null) {
            Log.d("DeviceActivity", "Yasee设备已绑定但已断开，尝试重连...");
            // 设置加载中状态
            connecting = true;
            showLoadingDialog();
            stopClassicConnect();

            existingManager.enableAutoReconnect();
            existingManager.setCallback(new DeviceScanCallback2(this, device_name, 1));
            existingManager.reconnect();

            // 设置超时
            new Handler().postDelayed(new DeviceStatusRunnable(this, existingManager, 2), 10000);
            return;
        }

        // 设备未绑定过，或者需要新建管理器
        final UrineAnalyzerManager deviceManager;

        // The existing manager is disconnected and reused. A new one is otherwise stored in App,
        // so later calls and refreshDeviceList find it.
        if (existingManager != null) {
            // 复用现有管理器，先断开旧连接
            Log.d("DeviceActivity", "复用现有 UrineAnalyzerManager，断开旧连接后重新扫描");
            existingManager.disconnect();
            deviceManager = existingManager;
        } else {
            // 创建新管理器实例
            deviceManager = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(deviceManager);
        }

        // 设置加载中状态
        connecting = true;
        showLoadingDialog();
        stopClassicConnect();

        // 更新配置文件中的设备名称
        App.getInstance().updateBleConfigDeviceName(device_name);
        // 设置连接回调
        deviceManager.setCallback(new DeviceConnectHandler(this, device_address, deviceManager, device_name, 2));

        // The actual start is deferred 800 ms through TaskRunnable with code 25, this activity,
        // the name and the manager.
        new Handler().postDelayed(new TaskRunnable(25, this, device_name, deviceManager), 800);
    }

    /**
     * Null-safe; the field is cleared even when the dialog was already hidden.
     */
    public final void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        waitingDialog = null;
    }

    /**
     * Null-safe; the field is cleared whether or not the dialog was showing.
     */
    public final void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
    }

    /**
     * Null-safe; the field is cleared whether or not the dialog was showing.
     */
    public final void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog = null;
    }

    @Override
    public final void onDestroy() {
        // Teardown order is: stop the scan and its timeout, notify diagnostics, close the loading
        // dialog, then clear the classic wait with its retry and dialogs.
        super.onDestroy();
        stopClassicConnect();
        ConnectionDiagnostics.onHostPageDestroyed();
        dismissWaitingDialog();
        resetPendingState();

        // 移除 BLE 回调
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        // Removes this page's listener from the shared manager, so no callback refers to the
        // destroyed activity.
        if (bleCallback != null) {
            bleMgr.removeListener(bleCallback);
            bleCallback = null;
        }

        // 页面销毁时, 如仍待恢复, 则恢复 BLE 连接
        if (bleRestorePending && bleRestoreDevice != null) {
            Log.d("DeviceActivity", "2b: 页面销毁，恢复 BLE 连接");
            bleRestorePending = false;
            bleMgr.connect(bleRestoreDevice);
            bleRestoreDevice = null;
        }

        // 释放 scanHelper 的超时任务与请求
        if (scanHelper != null) {
            if (scanHelper.timeoutTask != null) {
                scanHelper.handler.removeCallbacks(scanHelper.timeoutTask);
                scanHelper.timeoutTask = null;
            }
            scanHelper.connectRequest = null;
            scanHelper = null;
        }
    }

    /** 请求用户允许访问设备的弹窗 */
    public final void showClassicPermissionDialog(BluetoothScoManager btMgr, String mac) {
        // Skipped while the activity is finishing or destroyed, since showing a dialog then is not
        // possible.
        if (!isFinishing() && !isDestroyed()) {
            // Any earlier permission dialog is closed first, so only one is ever tracked.
            dismissPermissionDialog();
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_classic_bt_permission, null);
            TextView titleView = dialogView.findViewById(R.id.tvPermissionTitle);
            TextView messageView = dialogView.findViewById(R.id.tvPermissionMessage);
            TextView allowView = dialogView.findViewById(R.id.btnPermissionAllow);
            TextView denyView = dialogView.findViewById(R.id.btnPermissionCancel);
            titleView.setText("允许应用 晨光助手 访问 " + AppUtils.normalizeDeviceModel(getDisplayName()) + "?");
            messageView.setText("此应用将能在您的手机和所选设备之间同步信息，例如来电者的姓名");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            // Not cancelable, so the dialog only closes through the allow or deny buttons or
            // resetPendingState.
            builder.setCancelable(false);
            permissionDialog = builder.create();
            // Allow passes btMgr and the MAC to ActionClickListener3 (argument 3); deny goes
            // to DeviceClickListener with argument 1.
            allowView.setOnClickListener(new ActionClickListener3(3, this, btMgr, mac));
            denyView.setOnClickListener(new DeviceClickListener(this, 1));
            permissionDialog.show();
            if (permissionDialog.getWindow() != null) {
                permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Width is 85% of the screen; for example, 1080 px gives 918 px.
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                permissionDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public final void showLoadingDialog() {
        // Replaces any loading dialog already showing, so repeated attempts do not stack spinners.
        dismissWaitingDialog();// 如果之前有弹窗打开，先关了

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_loading_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false); // 禁止点击外部取消

        waitingDialog = builder.create();
        waitingDialog.show();

        // 让背景透明
        if (waitingDialog.getWindow() != null) {
            waitingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置窗口宽度
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            waitingDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 检查是否已具备 BLUETOOTH_CONNECT 权限（Android 12 起需要）。
     */
    public final boolean hasBluetoothConnectPermission() {
        // Below Android 12 this is always true, because BLUETOOTH_CONNECT is a runtime permission
        // only from Android 12 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || paying.PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查经典蓝牙当前连接的设备是否为指定 MAC。
     */
    public final boolean isClassicConnected(BluetoothScoManager btMgr, String mac) {
        // Null, empty or missing input returns false without touching btMgr.
        if (btMgr == null || mac == null || mac.isEmpty()) {
            return false;
        }
        // Refreshing first makes connectedDevice reflect the current link rather than a stale
        // value.
        btMgr.refreshConnectionState();
        BluetoothDevice current = btMgr.connectedDevice;
        if (current == null) {
            return false;
        }
        String currentAddr = getDeviceAddress(current);
        // Without the connect permission getDeviceAddress returns "", so the result is false.
        return !currentAddr.isEmpty() && mac.equalsIgnoreCase(currentAddr);
    }

    /**
     * 蓝牙连接成功后的确认弹窗
     */
    public final void showConnectedDialog(BluetoothDevice device, boolean audioReady) {
        // Only the ready case marks the diagnostics session as successful. Every call in this
        // class passes true; false shows the audio warning text instead.
        if (audioReady) {
            // 标记本次连接成功
            ConnectionDiagnostics.onSuccessDialogShown();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_connected, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView deviceNameView = dialogView.findViewById(R.id.device_name_text);
        TextView messageView = dialogView.findViewById(R.id.dialog_message);
        TextView actionView = dialogView.findViewById(R.id.dialog_button);

        deviceNameView.setText(AppUtils.getDeviceDisplayName(getDeviceName(device)));
        if (audioReady) {
            String message;
            // Kinds without a case, such as 5 and 9, get the generic message.
            switch (App.getInstance().getEquipmentKind()) {
                case 1:
                case 2:
                    message = "点击确定进入AI眼镜主页";
                    break;
                case 3:
                    message = "点击确定进入加湿器页面";
                    break;
                case 4:
                    message = "点击确定进入录音机页面";
                    break;
                case 6:
                    message = "点击确定进入护眼仪页面";
                    break;
                case 7:
                    message = "点击确定进入AI血压计页面";
                    break;
                case 8:
                    message = "点击确定进入AI耳机页面";
                    break;
                default:
                    message = "设备已连接，点击确定继续";
                    break;
            }
            messageView.setText(message);
        } else {
            titleView.setText("设备已连接，但音频未连接");
            messageView.setText("耳机/眼镜的经典蓝牙（音频）没连上，对讲、通话可能没有声音。\n"
                    + "可返回后点状态卡片上的「重试」，或先去上一台手机取消配对。");
            // 记录音频未就绪警告已触发
            App.getInstance().setAudioNotReadyWarned(true);
        }
        AlertDialog dialog = builder.create();
        // The confirm button is wired to ActionClickListener4 (argument 3) with the dialog, so the
        // listener can close it.
        actionView.setOnClickListener(new ActionClickListener4(this, 3, dialog));
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 85% of the screen width, truncated to int.
            int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** 恢复 BLE 控制连接 */
    public final void restoreBleConnection(BluetoothDevice device) {
        // One-shot: the flag is cleared before any other check, so a second call does nothing even
        // if this one returns early.
        if (!bleRestorePending) {
            return;
        }
        bleRestorePending = false;
        // The passed device wins; otherwise the stored restore device is used. The stored one is
        // cleared in both cases.
        BluetoothDevice targetDevice = (device != null) ? device : bleRestoreDevice;
        bleRestoreDevice = null;
        if (targetDevice == null) {
            return;
        }
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        if (bleMgr == null) {
            return;
        }
        // An existing BLE link means no reconnect and no timeout.
        if (bleMgr.isConnected()) {
            Log.d("DeviceActivity", "2b: BLE 已在连接状态，无需恢复");
            return;
        }
        // bleRestoring is set and an 8000 ms DeviceTimeoutRunnable (argument 6) is posted before
        // connect is called.
        bleRestoring = true;
        mainHandler.postDelayed(new DeviceTimeoutRunnable(this, 6), 8000);
        Log.d("DeviceActivity", "2b: 恢复 BLE 连接 " + getDeviceAddress(targetDevice));
        ConnectionDiagnostics.step("classic.bleHandoff", "restore ble");
        bleMgr.connect(targetDevice);
    }

    /** 安全获取设备地址（处理权限） */
    public final String getDeviceAddress(BluetoothDevice device) {
        // Never returns null: "" for a null device, a missing permission, a null address or any
        // exception.
        if (device == null || !hasBluetoothConnectPermission()) {
            return "";
        }
        try {
            String address = device.getAddress();
            return address != null ? address : "";
        } catch (Exception e) {
            Log.e("DeviceActivity", "读取设备地址失败: " + e.getMessage(), e);
            return "";
        }
    }

    public final String getDeviceName(BluetoothDevice device) {
        // Never returns null: the unknown-device placeholder covers a null device, a missing
        // permission, and a null or blank name.
        if (device == null) {
            return "未知设备";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && paying.PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return "未知设备";
        }
        String name = device.getName();
        return name == null || name.trim().isEmpty() ? "未知设备" : name;
    }

    /** 经典蓝牙命中：展示 UUID 诊断弹窗，用户确认后再发起连接。 */
    public final void showClassicUuidDialog() {
        // Closes the permission dialog before the confirm dialog replaces it.
        if (!isFinishing() && !isDestroyed()) {
            dismissPermissionDialog();
            BluetoothScoManager btMgr = App.getInstance().getSystemBluetoothManager();
            // The UUID check needs both btMgr and a pending MAC; a missing UUID result is logged
            // to diagnostics and also passed to the dialog.
            boolean uuidsMissing = btMgr != null && pendingMac != null && btMgr.hasNoAudioProfile(pendingMac);
            if (uuidsMissing) {
                ConnectionDiagnostics.step("classic.uuids", "missing=true " + btMgr.getRemoteUuids(pendingMac));
            }
            // The current confirm dialog goes to the helper; if the helper returns null, the old
            // reference is kept.
            AlertDialog currentDialog = confirmDialog;
            String title = getDisplayName();
            String displayName;
            // The body name prefers a trimmed alias, then the raw device name, which may differ
            // from the display-name mapping used in the title.
            if (customName != null && !customName.trim().isEmpty()) {
                displayName = customName.trim();
            } else {
                String name = getDeviceName(pendingDevice);
                displayName = !name.trim().isEmpty() ? name.trim() : getDisplayName();
            }
            AlertDialog dialog = AppUtils.showClassicBluetoothGuide(this, currentDialog, title, displayName,
                    uuidsMissing, new DeviceScanCallback(this));
            if (dialog != null) {
                confirmDialog = dialog;
            }
        }
    }



    /** 判断设备名是否为护眼仪/附加控制器。 */
    public static boolean isEyeMassagerName(String name) {
        // Case-insensitive substring match; a null name throws NullPointerException, but
        // getDeviceName never passes null. For example, "CH2418-A" matches, and connectDevice then
        // handles it apart from other massagers.
        String n = name.trim().toLowerCase();
        return n.contains("eye") || n.contains("massager") || n.contains("ch2418");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2002 is handled; other codes fall through with no action.
        switch (requestCode) {
            case 2002:
                // 2002 = BLUETOOTH_CONNECT（Android 12+），授权后重新初始化蓝牙状态
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BluetoothScoManager btMgr = App.getInstance().getSystemBluetoothManager();
                    // Re-reads whether the adapter is enabled now that the permission exists.
                    // Profile proxies are set up and connection state is pushed only when it is
                    // enabled.
                    if (btMgr != null && btMgr.bluetoothAdapter != null && btMgr.hasConnectPermission()) {
                        btMgr.adapterEnabled = btMgr.isBluetoothEnabled();
                        if (btMgr.adapterEnabled) {
                            btMgr.initProfileProxies();
                            btMgr.notifyConnectedDeviceState();
                        }
                        Log.i("SystemBluetoothManager",
                                "权限授予后刷新蓝牙状态: enabled=" + btMgr.adapterEnabled);
                    }
                    // The list is refreshed so rows can now show live states.
                    refreshDeviceList();
                } else {
                    AppUtils.showPermissionMissingDialog(this,
                            "蓝牙",
                            "查看设备连接状态和连接设备",
                            null);
                }
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list is rebuilt on every return, so states reflect changes made while the page was
        // hidden.
        refreshDeviceList();

        // 正在等待经典蓝牙连接时，返回页面检查音频是否已就绪
        if (waitingForClassic) {
            // If audio is still not ready, the wait clock restarts from now and one retry is
            // queued 500 ms later.
            if (!resumeAudioIfReady()) {
                classicWaitStart = System.currentTimeMillis();
                scheduleRetry();
            }
        }
    }

    /**
     * 带屏耳机页面跳转(独立路径, 不走 openDeviceScreen 的 AI耳机分支)
     */
    public final void openScreenEarphone() {
        // Finishes this page after starting the screen-earphone page, so back does not return
        // here.
        Intent intent = new Intent(this, ScreenEarphoneActivity.class);
        startActivity(intent);
        finish();
    }

    public final void openDeviceScreen() {
        // Maps the equipment kind to a destination page. Every kind except 4 finishes this page;
        // kinds with no branch, such as 5 and 9, only show a toast.
        int kind = App.getInstance().getEquipmentKind();
        if (kind == 2) {
            Intent intent = new Intent(this, Glass2Activity.class);
            startActivity(intent);
            finish();
        } else if (kind == 1) {
            // 眼镜设备 — 跳转主页Activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("DEVICE_TYPE", "glasses");
            App.getInstance().setDeviceType("glasses");
            startActivity(intent);
            finish();
        } else if (kind == 3) {
            // 加湿器设备 - 跳转到BucketActivity
            Intent intent = new Intent(this, BucketActivity.class);
            intent.putExtra("DEVICE_TYPE", "humidifier");
            startActivity(intent);
            finish();
        } else if (kind == 4) {
            // 录音机设备
            Intent intent = new Intent(this, RecorderActivity.class);
            startActivity(intent);
            // 不调用 finish()，让录音机留在页面栈中
        } else if (kind == 6) {
            // 护眼仪设备，跳转到护眼仪主页
            Intent intent = new Intent(this, EyeMassagerActivity.class);
            startActivity(intent);
            finish();
        } else if (kind == 7) {
            // 血压计设备，跳转到血压计主页
            Intent intent = new Intent(this, BloodPressureActivity.class);
            startActivity(intent);
            finish();
        } else if (kind == 8) {
            // AI耳机设备，跳转到AI耳机主页
            Intent intent = new Intent(this, AIEarphoneActivity.class);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "设备已连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开AI体检智诊仪界面
     */
    public final void openHealthDetector() {
        Log.d("DeviceActivity", "跳转到AI体检智诊仪界面");
        // This page is not finished, and the transition animation is disabled with zero enter and
        // exit resources.
        Intent intent = new Intent(this, HealthDetectorActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }


}
