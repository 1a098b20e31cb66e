/*
 * Drives a device-connection screen that has two modes: a list of remembered devices, and an "add
 * device" search mode that scans over Bluetooth and connects to the device the user picks. Startup
 * runs a one-time chain of consent, microphone and storage checks. Scan results feed a set of
 * per-search address collections that later decide labels and routing. connectDevice sends each
 * pick down one of four paths, chosen by its advertised name. After a BLE connect, some equipment
 * kinds also need a classic Bluetooth audio link: a permission dialog, a pairing guide and a 500
 * ms poll on the main handler wait for it before the success dialog or the next activity. Fields
 * such as reconnecting, classicActive and restorePending are shared state between these steps, the
 * posted runnables and the lifecycle callbacks.
 */
package com.pelverex.ai;

import android.content.pm.PackageManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryAdapter;
import app.adapter.MultiTypeAdapter;
import app.receiver.TaskRunnable;

import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.service.AiEarphoneDeviceManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.DeviceHistoryStore;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.BleScanStatus;
import com.pelverex.ai.util.ConnectionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Activity that owns all scan, connect and hand-off state for this screen. Every posted task goes
 * through mainHandler or a short-lived main-looper Handler, so all the state below is read and
 * written on the UI thread.
 */
public class ConnectDeviceActivity extends BaseActivity {

    private static final String TAG = "ConnectDeviceActivity";
    /**
     * Request code for the Bluetooth scan and connect permissions asked in startBluetoothSearch.
     * onRequestPermissionsResult matches on it to either start the scan or show the denial dialog.
     */
    private static final int PERMISSION_REQUEST_CODE = 2001;
    /**
     * Request code that onRequestPermissionsResult treats as the microphone answer. It marks the
     * step done and re-enters checkPermissionsAndStart.
     */
    private static final int REQUEST_CODE_MICROPHONE = 2002;
    /**
     * Request code used for the storage permission request made below Android 11. Its answer also
     * re-enters checkPermissionsAndStart.
     */
    private static final int REQUEST_CODE_STORAGE = 2003;
    public static final UUID melnovelServiceUuid = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID deviceServiceUuid = UUID.fromString("de5bf728-d711-4e47-af26-65e3012a5dc7");
    public static final UUID sharedServiceUuid = UUID.fromString("66666666-6666-6666-6666-666666666666");
    public static final UUID notifyCharacteristicUuid = UUID.fromString("01000100-0000-2000-8000-009078563412");
    public static final UUID controlCharacteristicUuid = UUID.fromString("f055200a-2323-4545-6767-8989fffefdfc");
    public static final UUID scanServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID dataServiceUuid = UUID.fromString("0000af30-0000-1000-8000-00805f9b34fb");
    public static final UUID earphoneServiceUuid = UUID.fromString("0000DF97-0000-1000-8000-00805F9B34FB");

    public TextView titleText;
    public ImageButton backButton;
    public TextView addButton;
    public LinearLayout myDevicesLayout;
    public LinearLayout searchLayout;
    public TextView emptyView;
    public ImageView radarIcon;
    public View pulseRingOuter;
    public View pulseRingInner;
    public LinearLayout hintLayout;
    public TextView tipText;
    public TextView helpButton;
    public RecyclerView deviceList;
    public RecyclerView searchResultList;
    /**
     * Persistent list of previously connected devices. It is read by refreshDeviceLists, and the
     * blood-pressure path adds to it.
     */
    public DeviceHistoryStore deviceHistoryManager;
    /**
     * Scanner for the current search, or null when no scan runs. startScan and startClassicScan
     * replace it; stopScanning stops it and clears it.
     */
    public BleScanner classicScanner;
    public HistoryAdapter myDeviceAdapter;
    public MultiTypeAdapter searchResultAdapter;
    public AlertDialog loadingDialog;
    /**
     * Session object whose timeout task and connect request are cleared in onDestroy, so a pending
     * timeout cannot fire after the page is gone.
     */
    public AiEarphoneDeviceManager scanSession;
    /**
     * The single listener registered on the shared BleConnectionManager for the current connect
     * attempt. It is swapped out before a new attempt and removed on the blood-pressure path and
     * in onDestroy.
     */
    public DeviceConnectCallback bleConnectCallback;

    /**
     * Maps an address to its BluetoothDevice. startScan seeds it with bonded devices whose names
     * pass isEyeMassagerName, and resolveDualModeDevice looks up BLE devices in it.
     */
    public final LinkedHashMap bondedDevicesByAddress = new LinkedHashMap<>();
    /**
     * Maps an address to an RSSI. A bonded entry gets eyeMassagerRssi only if no value is stored
     * yet, so a value seen earlier is not overwritten.
     */
    public final LinkedHashMap pairedRssiByAddress = new LinkedHashMap<>();
    /**
     * The address-keyed collections here are all emptied together by clearDeviceLists at the start
     * of each add-device search. Their contents therefore only describe the current search.
     */
    public final LinkedHashMap addressNameMap = new LinkedHashMap<>();
    /**
     * Addresses in this set make getDeviceLabel return the earphone label. They also force the
     * classic audio flow in startClassicBluetoothFlowBeforeSuccessDialog.
     */
    public final LinkedHashSet earphoneAddresses = new LinkedHashSet<>();
    /**
     * Addresses that getDeviceLabel labels as the translator device. This set is checked only
     * after earphoneAddresses, so an address in both sets gets the earphone label.
     */
    public final LinkedHashSet translatorAddresses = new LinkedHashSet<>();
    /**
     * Iterated in insertion order by resolveDualModeDevice, so the first address that has an entry
     * in bondedDevicesByAddress wins.
     */
    public final LinkedHashSet bleSpeakerAddresses = new LinkedHashSet<>();
    public final LinkedHashSet pendingAddresses = new LinkedHashSet<>();

    /**
     * True while the search page is shown. onResume uses it to decide whether the delayed
     * post-return task is posted.
     */
    public boolean addingDevice = false;
    /**
     * Set when a connect attempt starts (BLE, eye-massager scan or analyzer). The blood-pressure
     * path clears it because that path opens no connection here.
     */
    public boolean reconnecting = false;
    /**
     * Pending task cancelled by cancelScanTimeout. startClassicScan posts it with a 15 s delay.
     */
    public ConnectDeviceRunnable restartTask;

    /**
     * 2b：页面销毁时需恢复的 BLE 连接。
     */
    public boolean restorePending = false;
    /**
     * BLE device to reconnect once the classic audio hand-off ends. restoreBleAfterHandoff and
     * onDestroy both consume it and then null it, so the reconnect is issued at most once.
     */
    public BluetoothDevice handoffDevice = null;

    /**
     * 2c：已发起 BLE 恢复连接。
     */
    public boolean restoringBle = false;

    /**
     * 返回页面后若仍处于「添加设备」搜索页，延迟 800ms 再处理一次。
     */
    public boolean resumeRefresh = false;
    /**
     * Overall search timeout from startScanTimeout. It is kept apart from restartTask, so
     * stopScanning removes both.
     */
    public ConnectDeviceRunnable scanTimeoutTask;
    /**
     * Main-looper handler used for all delayed tasks that need cancelling. Removing callbacks only
     * works for runnables posted through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Classic audio flow state. startClassicBluetoothFlowBeforeSuccessDialog sets classicActive,
     * classicStartTime, classicAddress and classicDevice together, and resetClassicState clears
     * them all, so classicAddress is non-null whenever classicActive is true.
     */
    public boolean classicActive = false;
    public long classicStartTime = 0L;
    /**
     * The only scheduled readiness poll. beginClassicBluetoothPolling removes the previous one
     * before posting, so two polls never overlap.
     */
    public PeriodicTaskRunnable classicPollingTask;
    public String classicAddress;
    public BluetoothDevice classicDevice;
    public String classicName;
    public AlertDialog pairingDialog;
    public AlertDialog classicPermissionDialog;
    /**
     * Eye-massager pick remembered from connectDevice. A later pick whose name contains ch2418 is
     * paired with it as the control device.
     */
    public BluetoothDevice eyeMassagerDevice;
    /**
     * -99 is the value this field starts at and returns to in resetEyeMassagerState. It is also
     * the RSSI recorded for bonded eye massagers found in startScan.
     */
    public int eyeMassagerRssi = -99;
    public boolean pendingScan = false;
    public boolean clearing = false;
    public boolean scanInProgress = false;
    /** A scan for the eye massager's control channel is running. */
    public boolean controlScanning = false;
    public boolean hasScanResult = false;
    public boolean searchPending = false;
    /**
     * Makes the last step of checkPermissionsAndStart run only once per activity instance.
     * onResume keeps calling the chain until it is set.
     */
    public boolean startupHandled = false;
    /**
     * Copied from the open_scan intent extra in onCreate. When true, the end of the permission
     * chain opens the search page directly.
     */
    public boolean openScanRequested = false;
    /**
     * Both permission flags are set to true once the user has been asked, even on denial. This
     * lets the chain move on instead of asking again on every onResume.
     */
    public boolean microphonePermissionGranted = false;
    public boolean storagePermissionGranted = false;
    /**
     * Set by the scan timeout when location is off, so the help button opens location settings
     * instead of searching again.
     */
    public boolean locationDisabled = false;

    /**
     * 读取 Melnovel 设备 MAC，失败时返回空串。
     */
    public static String getMelnovelDeviceMac(ConnectDeviceActivity activity, BleDevice device) {
        String mac = "";
        if (device != null) {
            try {
                String deviceMac = device.getMac();
                if (deviceMac != null) {
                    mac = deviceMac;
                }
            } catch (Exception e) {
                // Logs the exception with the message prefix under TAG.
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("获取Yasee设备MAC失败: "), TAG);
            }
        }
        return mac;
    }

    /**
     * Returns false for a missing manager or a null or empty address. Otherwise the answer comes
     * entirely from the manager's per-profile connection check.
     */
    public static boolean isClassicConnected(BluetoothScoManager adapter, String address) {
        if (adapter == null || address == null || address.isEmpty()) {
            return false;
        }
        return adapter.isAddressConnectedByProfile(address);
    }

    /**
     * Matches case-insensitively on trimmed substrings. For example, "Eye Care" and "XYZ-CH2418"
     * both match. connectDevice takes the ch2418 case out of the eye-massager path itself.
     */
    public static boolean isEyeMassagerName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.trim().toLowerCase();
        return lower.contains("eye") || lower.contains("massager") || lower.contains("ch2418");
    }

    /**
     * True when Build.MANUFACTURER or Build.BRAND contains either of the two vendor tokens checked
     * here. A null field counts as an empty string. In this class the result only chooses a log
     * label, because the delay on this branch is 0.
     */
    public static boolean isXiaomiDevice() {
        String manufacturer = Build.MANUFACTURER;
        boolean b1 = (manufacturer != null ? manufacturer.toLowerCase() : "").contains("xiaomi");
        String brand = Build.BRAND;
        boolean b2 = (brand != null ? brand.toLowerCase() : "").contains("xiaomi");
        String brand2 = Build.BRAND;
        boolean b3 = (brand2 != null ? brand2.toLowerCase() : "").contains("redmi");
        return b1 || b2 || b3;
    }

    /**
     * Does nothing unless a classic flow is active. Any earlier poll is removed first, so only one
     * PeriodicTaskRunnable is queued, and its first run is 500 ms later.
     */
    public final void beginClassicBluetoothPolling() {
        if (classicActive && classicAddress != null) {
            PeriodicTaskRunnable runnable;
            if (classicPollingTask != null) {
                mainHandler.removeCallbacks(classicPollingTask);
            }
            runnable = new PeriodicTaskRunnable(this, 2);
            classicPollingTask = runnable;
            mainHandler.postDelayed(runnable, 500L);
        }
    }

    /**
     * Returns false while still waiting, and true once the classic link is up and the flow has
     * been finished. For kind 9 both the profile link and HFP must be up: if HFP is not up yet,
     * HFP is requested and false is returned, so a later poll or onResume tries again.
     */
    public final boolean checkClassicBluetoothReadyAndContinue() {
        if (!classicActive || classicAddress == null) {
            return false;
        }
        BluetoothScoManager bluetoothManager = App.getInstance().getSystemBluetoothManager();
        String address = this.classicAddress;
        if (!ConnectDeviceActivity.isClassicConnected(bluetoothManager, address)) {
            return false;
        }
        if (App.getInstance().getEquipmentKind() == 9) {
            if (!bluetoothManager.isHfpConnected(address)) {
                bluetoothManager.connectHfp(address);
                Log.d(TAG, "带屏耳机 A2DP 已连，等待 HFP 通话音频...");
                return false;
            }
        }
        // The device and address are copied before resetClassicState, because that call nulls the
        // fields and cancels the poll. This makes completion happen only once.
        BluetoothDevice device = this.classicDevice;
        String targetAddress = this.classicAddress;
        resetClassicState();
        // Brings back a BLE link dropped for the hand-off. It has no effect unless restorePending
        // is set.
        restoreBleAfterHandoff(device);
        if (App.getInstance().getEquipmentKind() == 9) {
            Log.i(TAG, "带屏耳机音频就绪(A2DP+HFP): " + targetAddress);
            // For kind 9, audio routing is set up and the user goes straight to the earphone
            // screen, with no success dialog.
            bluetoothManager.onAudioDeviceReady(targetAddress);
            if (!isFinishing() && !isDestroyed()) {
                navigateToScreenEarphone();
            }
            return true;
        }
        if (App.getInstance().getEquipmentKind() == 8) {
            // For kind 8, the app-wide audio-ready flag, name and address are recorded before the
            // success dialog opens.
            App.getInstance().setAiEarphoneAudioReady(true, getDeviceName(device), targetAddress);
            if (device != null && !isFinishing() && !isDestroyed()) {
                showConnectSuccessDialog(device, true);
            }
        } else {
            if (device != null && !isFinishing() && !isDestroyed()) {
                showConnectSuccessDialog(device, true);
            }
        }
        return true;
    }

    /**
     * 2b：恢复 BLE 连接。
     */
    public final void restoreBleAfterHandoff(BluetoothDevice address) {
        if (!restorePending) {
            return;
        }
        restorePending = false;
        BluetoothDevice bleDevice = address != null ? address : handoffDevice;
        handoffDevice = null;
        if (bleDevice == null) {
            return;
        }
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        if (bleMgr == null) {
            return;
        }
        if (bleMgr.isConnected()) {
            Log.d(TAG, "2b: BLE 已在连接状态，无需恢复");
            return;
        }
        restoringBle = true;
        mainHandler.postDelayed(new ConnectDeviceRunnable(this, 15), 8000L);
        Log.d(TAG, "2b: 恢复 BLE 连接 " + getDeviceAddress(bleDevice));
        ConnectionDiagnostics.step("classic.bleHandoff", "restore ble");
        bleMgr.connect(bleDevice);
    }

    /**
     * Runs the startup gates in order: privacy consent, microphone, storage, and then the one-time
     * open_scan step. Each gate that shows a dialog or request returns early. The answer (dialog
     * callbacks, onRequestPermissionsResult, or a later onResume) calls this method again, and the
     * flags already set let it continue past finished gates.
     */
    public final void checkPermissionsAndStart() {
        if (!App.getInstance().isPrivacyPolicyAgreed()) {
            App.getInstance().showPrivacyConsentDialog(this, new ConnectDeviceRunnable(this, 2), new ConnectDeviceRunnable(this, 3));
            return;
        }

        if (!microphonePermissionGranted) {
            int micResult = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");
            // 0 is PackageManager.PERMISSION_GRANTED. Any other value opens the explanation
            // dialog, and its buttons decide whether to request the permission.
            if (micResult != 0) {
                AppUtils.showConfirmDialog(this, "麦克风权限申请", "示例助手系统需要访问您的麦克风，用于语音控制设备。", "允许", new ConnectDeviceRunnable(this, 4), "拒绝", new ConnectDeviceRunnable(this, 5));
                return;
            }
            microphonePermissionGranted = true;
        }

        // Android 11 and later use all-files access, which is granted from a settings screen
        // instead of a runtime dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean isManaged = Environment.isExternalStorageManager();
            if (isManaged) {
                storagePermissionGranted = true;
            } else if (!storagePermissionGranted) {
                // The flag is set before the settings screen opens. When the user comes back,
                // onResume re-runs the chain and it moves on instead of opening settings again,
                // whatever the user chose.
                storagePermissionGranted = true;
                try {
                    Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Intent alternateIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                    startActivity(alternateIntent);
                    return;
                }
            }
        } else if (!storagePermissionGranted) {
            int storageResult = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (storageResult != 0) {
                AppUtils.showPermissionRationale(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_CODE_STORAGE, null);
                return;
            }
            storagePermissionGranted = true;
        }

        // Reached only after every gate has passed. The search opens only when the activity was
        // launched with open_scan set to true.
        if (!startupHandled) {
            startupHandled = true;
            if (openScanRequested) {
                startAddDevice();
            }
        }
    }

    /**
     * Routes a picked device by its name as returned by getDeviceName. A name containing Y911 goes
     * to the analyzer SDK (kind 5). An eye-massager name that is not ch2418 starts a second scan
     * (kind 6). A name starting with FSRKB_BT opens the blood-pressure page with no BLE link. All
     * other names connect through the shared BleConnectionManager. Without BLUETOOTH_CONNECT the
     * name is the placeholder, so only the last path can match.
     */
    public final void connectDevice(BluetoothDevice bluetoothDevice, int rssi) {
        String name = getDeviceName(bluetoothDevice);
        ConnectionDiagnostics.setTarget(bluetoothDevice, rssi);
        String label = getDeviceLabel(null, bluetoothDevice);
        ConnectionDiagnostics.setDeviceName(label);
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();

        // The match is case-insensitive, so "y911-01" also takes the analyzer path.
        if (name.toUpperCase().contains("Y911")) {
            Log.d(TAG, "检测到Y911尿液分析仪设备，使用Yasee SDK连接");
            App.getInstance().setEquipmentKind(5);
            connectToMelnovelDevice(bluetoothDevice);
            return;
        }

        boolean isCh2418 = name.trim().toLowerCase().contains("ch2418");
        boolean isEyeMassager = isEyeMassagerName(name) && !isCh2418;
        if (isEyeMassager) {
            // The massager is stored here, so that when the user later picks the ch2418 device
            // from the next scan, the generic path can set this one as the selected device.
            eyeMassagerDevice = bluetoothDevice;
            eyeMassagerRssi = rssi;
            reconnecting = true;
            showLoadingDialog();
            stopScanning();
            App.getInstance().setEquipmentKind(6);
            App.getInstance().setSelectedBluetoothDevice(bluetoothDevice);
            // Control device, device manager and write characteristic are cleared so nothing from
            // an earlier session is used with the new massager.
            App.getInstance().setControlBluetoothDevice(null);
            App.getInstance().setEyeMassagerDeviceManager(null);
            App.getInstance().setWriteCharacteristic(null);
            BleConnectionManager existingManager = App.getInstance().getBleConnectionManager();
            // A live GATT link is torn down first, and the follow-up task runs 600 ms later
            // instead of scanning at once. When nothing is connected, the scan starts immediately.
            if (existingManager != null && existingManager.isConnected()) {
                Log.d(TAG, "护眼仪控制通道扫描前，先断开旧GATT连接，释放蓝牙控制器资源");
                existingManager.shutdown();
                existingManager.release();
                new Handler(Looper.getMainLooper()).postDelayed(
                        new ConnectDeviceRunnable(this, 7), 600L);
                return;
            }
            startClassicScan();
            return;
        }

        // The name is trimmed and upper-cased first, so " fsrkb_bt12" also matches.
        boolean isBloodPressure = name.trim().toUpperCase().startsWith("FSRKB_BT");
        long stabilityDelay;
        String brandName;
        if (isBloodPressure) {
            Log.d(TAG, "Blood pressure selected, skip shared BLE connection: " + getDeviceAddress(bluetoothDevice));
            reconnecting = false;
            dismissLoadingDialog();
            cancelScanTimeout();
            resetEyeMassagerState();
            stopScanning();
            BleConnectionManager existingManager = App.getInstance().getBleConnectionManager();
            // The connect listener is detached so the previous attempt's callbacks cannot act
            // after this page finishes.
            if (existingManager != null && bleConnectCallback != null) {
                existingManager.removeListener(bleConnectCallback);
            }
            if (bluetoothDevice != null && deviceHistoryManager != null) {
                int rssiValue = rssi;
                // The history entry records the pick time, the RSSI passed in, the display label
                // and the address. addOrUpdateDevice then stores it.
                DeviceHistoryItem historyItem = new DeviceHistoryItem(System.currentTimeMillis(), rssiValue, getDeviceLabel(null, bluetoothDevice), getDeviceAddress(bluetoothDevice));
                deviceHistoryManager.addOrUpdateDevice(historyItem);
                refreshDeviceLists();
            }
            Toast.makeText(this, "已进入AI血压计页面", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, BloodPressureActivity.class));
            finish();
            return;
        } else {
            reconnecting = true;
            showLoadingDialog();
            stopScanning();
            // If the user picked the ch2418 device after an eye massager, the massager stays the
            // selected device, the new pick becomes the control device, and kind 6 is set. Any
            // other pick becomes the selected device.
            if (isCh2418 && eyeMassagerDevice != null) {
                App.getInstance().setSelectedBluetoothDevice(eyeMassagerDevice);
                App.getInstance().setControlBluetoothDevice(bluetoothDevice);
                App.getInstance().setEquipmentKind(6);
            } else {
                App.getInstance().setSelectedBluetoothDevice(bluetoothDevice);
            }
            if (isBloodPressure) {
                App.getInstance().setEquipmentKind(7);
            }
            // The old listener is replaced, so only one DeviceConnectCallback, tied to this device
            // and RSSI, gets events from the shared manager.
            if (bleConnectCallback != null) {
                bleManager.removeListener(bleConnectCallback);
            }
            bleConnectCallback = new DeviceConnectCallback(this, bluetoothDevice, rssi, bleManager, 0);
            bleManager.addListener(bleConnectCallback);

            // 二次连接同设备：快速路径
            if (!isBloodPressure && bleManager.tryReuseConnection(bluetoothDevice)) {
                Log.d(TAG, "命中同设备二次连接极速路径: " + bluetoothDevice.getAddress());
                return;
            }

            String manufacturer = Build.MANUFACTURER;
            String manufacturerLower = manufacturer != null ? manufacturer.toLowerCase() : "";
            String brand = Build.BRAND;
            String brandLower = brand != null ? brand.toLowerCase() : "";
            // The delay before connecting depends on the phone. Either of the two tokens checked
            // first in manufacturer or brand gives 600 ms. Otherwise, a match in manufacturer,
            // brand or model for the next group gives 800 ms. Any other phone connects at once.
            // For example, a model string containing "iqoo" gives 800 ms. brandName is only used
            // in the log.
            if (!manufacturerLower.contains("huawei") && !manufacturerLower.contains("honor")
                    && !brandLower.contains("huawei") && !brandLower.contains("honor")) {
                String manufacturer2 = Build.MANUFACTURER;
                String mfrLower = manufacturer2 != null ? manufacturer2.toLowerCase() : "";
                String brand2 = Build.BRAND;
                String brandLower2 = brand2 != null ? brand2.toLowerCase() : "";
                String model = Build.MODEL;
                String modelLower = model != null ? model.toLowerCase() : "";
                if (mfrLower.contains("vivo") || brandLower2.contains("vivo") || brandLower2.contains("iqoo") || modelLower.contains("vivo") || modelLower.contains("iqoo")) {
                    brandName = "vivo";
                    stabilityDelay = 800L;
                } else {
                    if (isXiaomiDevice()) {
                        brandName = "小米";
                    } else {
                        brandName = "";
                    }
                    stabilityDelay = 0L;
                }
            } else {
                brandName = "华为/荣耀";
                stabilityDelay = 600L;
            }
            if (stabilityDelay > 0L) {
                String logBrand = brandName;
                Log.d(TAG, logBrand + "手机：扫描停止后等待 " + stabilityDelay + "ms 再发起BLE连接");
                // The delayed connect is posted on a new main-looper handler, so cancelScanTimeout
                // and stopScanning cannot cancel it.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new TaskRunnable(19, this, bleManager, bluetoothDevice),
                        stabilityDelay);
                return;
            }
            bleManager.connect(bluetoothDevice);
        }
    }

    /**
     * Three cases. An analyzer that is already connected goes straight to the detection page. One
     * with a remembered lastDevice is reconnected with auto-reconnect on and a 10 s check task
     * posted. Otherwise a fresh or disconnected manager gets DeviceConnectHandler as its callback
     * and the connect task starts 800 ms later.
     */
    public final void connectToMelnovelDevice(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "开始连接Yasee设备: " + bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress());
        App.getInstance().setSelectedBluetoothDevice(bluetoothDevice);
        String macAddress = bluetoothDevice.getAddress();
        String deviceName = bluetoothDevice.getName() != null ? bluetoothDevice.getName() : "";
        UrineAnalyzerManager analyzer = App.getInstance().getUrineAnalyzerManager();
        if (analyzer != null && analyzer.isConnected()) {
            Log.d(TAG, "Yasee设备已绑定且已连接，直接进入检测页");
            navigateToUrineAnalyzerActivity();
            return;
        }
        // lastDevice being non-null means an earlier pairing exists. The reconnect callback
        // receives this pick's address and name.
        if (analyzer != null && analyzer.lastDevice != null) {
            Log.d(TAG, "Yasee设备已绑定但已断开，尝试重连...");
            reconnecting = true;
            showLoadingDialog();
            stopScanning();
            analyzer.enableAutoReconnect();
            analyzer.setCallback(new TtsDeviceSession(this, deviceName, 3));
            analyzer.reconnect();
            new Handler().postDelayed(new ConnectDeviceTask(this, analyzer, 1), 10000L);
            return;
        }
        if (analyzer != null) {
            Log.d(TAG, "复用现有 UrineAnalyzerManager，断开旧连接后重新扫描");
            // The existing manager is disconnected and reused, instead of creating a second
            // instance.
            analyzer.disconnect();
        } else {
            // The new manager is stored in App so the next call and refreshDeviceLists find the
            // same instance.
            analyzer = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(analyzer);
        }
        reconnecting = true;
        showLoadingDialog();
        stopScanning();
        App.getInstance().updateBleConfigDeviceName(deviceName);
        analyzer.setCallback(new DeviceConnectHandler(this, macAddress, analyzer, deviceName, 1));
        new Handler().postDelayed(new TaskRunnable(20, this, deviceName, analyzer), 800L);
    }

    /**
     * Works whether or not a dialog exists and always leaves the field null, so a later show
     * starts fresh.
     */
    public final void dismissClassicBluetoothPermissionDialog() {
        if (classicPermissionDialog != null && classicPermissionDialog.isShowing()) {
            classicPermissionDialog.dismiss();
        }
        classicPermissionDialog = null;
    }

    /**
     * classicName, trimmed, is used first. Otherwise the label comes from classicDevice, and
     * getDeviceLabel handles a null device.
     */
    public final String getDisplayName() {
        if (classicName != null && !classicName.trim().isEmpty()) {
            return classicName.trim();
        }
        return getDeviceLabel(null, classicDevice);
    }

    public final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public final void dismissPairingDialog() {
        if (pairingDialog != null && pairingDialog.isShowing()) {
            pairingDialog.dismiss();
        }
        pairingDialog = null;
    }

    /**
     * Returns an empty string when the device is null, when BLUETOOTH_CONNECT is missing, when the
     * address is null, or when reading it throws. Callers test isEmpty() instead of null.
     */
    public final String getDeviceAddress(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null || !hasBluetoothConnectPermission()) {
            return "";
        }
        try {
            String address = bluetoothDevice.getAddress();
            return address != null ? address : "";
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("读取设备地址失败: "), TAG, e);
            return "";
        }
    }

    /**
     * Returns the placeholder for a null device, a missing BLUETOOTH_CONNECT permission on Android
     * 12 or later, and null or blank names. A real name is returned untrimmed, so callers trim it
     * before matching.
     */
    public final String getDeviceName(BluetoothDevice device) {
        String fallback = "未知设备";
        if (device == null) {
            return "未知设备";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            return "未知设备";
        }
        String name = device.getName();
        return name != null && !name.trim().isEmpty() ? name : fallback;
    }

    /**
     * A non-blank explicit name wins over the device name. Membership in earphoneAddresses, and
     * then translatorAddresses, overrides both with a fixed label. Only in the remaining case does
     * AppUtils format the resolved name.
     */
    public final String getDeviceLabel(String str, BluetoothDevice bluetoothDevice) {
        String resolvedName = str;
        if (resolvedName == null || resolvedName.trim().isEmpty()) {
            resolvedName = getDeviceName(bluetoothDevice);
        } else {
            resolvedName = resolvedName.trim();
        }
        String address = bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
        if (address != null && earphoneAddresses.contains(address)) {
            return "AI耳机";
        }
        if (address != null && translatorAddresses.contains(address)) {
            return "AI翻译学习机";
        }
        return AppUtils.getDeviceDisplayName(resolvedName);
    }

    /**
     * Below Android 12 this permission is not needed at runtime, so the check always passes there.
     */
    public final boolean hasBluetoothConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the activity mapped to the current kind and finishes this one. Kinds 1 and 2 go to
     * different glasses pages, and kind 1 also records the glasses device type. Any unmapped kind,
     * for example 5 or 9, keeps this page open and shows a toast.
     */
    public final void navigateByEquipmentKind() {
        int kind = App.getInstance().getEquipmentKind();
        if (kind == 2) {
            startActivity(new Intent(this, Glass2Activity.class));
            finish();
            return;
        }
        if (kind == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("DEVICE_TYPE", "glasses");
            App.getInstance().setDeviceType("glasses");
            startActivity(intent);
            finish();
            return;
        }
        if (kind == 3) {
            Intent intent = new Intent(this, BucketActivity.class);
            intent.putExtra("DEVICE_TYPE", "humidifier");
            startActivity(intent);
            finish();
            return;
        }
        if (kind == 4) {
            startActivity(new Intent(this, RecorderActivity.class));
            finish();
            return;
        }
        if (kind == 6) {
            startActivity(new Intent(this, EyeMassagerActivity.class));
            finish();
            return;
        }
        if (kind == 7) {
            startActivity(new Intent(this, BloodPressureActivity.class));
            finish();
            return;
        }
        if (kind == 8) {
            startActivity(new Intent(this, AIEarphoneActivity.class));
            finish();
            return;
        }
        Toast.makeText(this, "设备已连接", Toast.LENGTH_SHORT).show();
    }

    public final void navigateToScreenEarphone() {
        startActivity(new Intent(this, ScreenEarphoneActivity.class));
        finish();
    }

    /**
     * Unlike the other navigation methods this one does not finish(), so this page stays on the
     * back stack under the detection page.
     */
    public final void navigateToUrineAnalyzerActivity() {
        Log.d(TAG, "跳转到AI体检智诊仪界面");
        startActivity(new Intent(this, HealthDetectorActivity.class));
    }

    /**
     * Cancels only restartTask. The overall scan timeout is handled separately in startScanTimeout
     * and stopScanning.
     */
    public final void cancelScanTimeout() {
        if (restartTask != null) {
            mainHandler.removeCallbacks(restartTask);
            restartTask = null;
        }
    }

    /**
     * Each animation is cleared before starting, so calling this again restarts the animation
     * instead of layering a second one.
     */
    public final void playScanAnimation() {
        radarIcon.clearAnimation();
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.radar_rotate);
        radarIcon.startAnimation(rotateAnimation);
        Animation outerAnimation = AnimationUtils.loadAnimation(this, R.anim.match_greeting_dot_left);
        pulseRingOuter.startAnimation(outerAnimation);
        Animation innerAnimation = AnimationUtils.loadAnimation(this, R.anim.match_greeting_dot_right);
        pulseRingInner.startAnimation(innerAnimation);
    }

    /**
     * Rebuilds the saved-device list. Each saved entry is marked READY when its address matches
     * the live BLE GATT device or the connected analyzer's lastMac. Addresses that are not
     * connected get no map entry.
     */
    public final void refreshDeviceLists() {
        // 1. 加载历史设备列表
        List historyList = deviceHistoryManager.loadHistory();

        // 2. 收集所有当前已连接的设备地址
        HashSet<String> connectedAddresses = new HashSet<>();

        // BLE 连接
        BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
        BluetoothDevice btDevice;
        // An address is counted only when the manager reports connected and holds a GATT. A
        // leftover GATT from a dropped link therefore does not show as connected.
        if (bleManager != null && bleManager.isConnected() && bleManager.gatt != null) {
            btDevice = bleManager.gatt.getDevice();
        } else {
            btDevice = null;
        }
        if (btDevice != null && btDevice.getAddress() != null) {
            connectedAddresses.add(btDevice.getAddress());
        }

        // 尿液分析仪连接
        UrineAnalyzerManager urineManager = App.getInstance().getUrineAnalyzerManager();
        if (urineManager != null && urineManager.isConnected()) {
            String mac = urineManager.lastMac;
            if (mac != null && !mac.isEmpty()) {
                connectedAddresses.add(mac);
            }
        }

        // 3. 设置适配器连接状态并刷新
        HistoryAdapter adapter = myDeviceAdapter;
        // The set removes duplicates first, so a device reported by both BLE and the analyzer
        // gives one entry.
        Map<String, ConnectionState> stateMap = new HashMap<>();
        for (String addr : connectedAddresses) {
            if (addr != null) {
                stateMap.put(addr, ConnectionState.READY);
            }
        }
        adapter.connectionStates = stateMap;
        adapter.notifyDataSetChanged();

        HistoryAdapter adapter2 = myDeviceAdapter;
        ArrayList items = adapter2.items;
        items.clear();
        items.addAll(historyList);
        adapter2.notifyDataSetChanged();
        // The empty view follows the saved history, not the connection state. Connected devices
        // missing from history are not listed.
        emptyView.setVisibility(historyList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends the classic audio flow. It clears the target fields, cancels the readiness poll and
     * closes both classic dialogs. It is called before starting a new flow and when a flow
     * completes, so old polls or dialogs never act on a new target.
     */
    public final void resetClassicState() {
        classicActive = false;
        classicStartTime = 0L;
        classicAddress = null;
        classicDevice = null;
        classicName = null;
        if (classicPollingTask != null) {
            mainHandler.removeCallbacks(classicPollingTask);
            classicPollingTask = null;
        }
        dismissPairingDialog();
        dismissClassicBluetoothPermissionDialog();
    }

    public final void resetEyeMassagerState() {
        eyeMassagerDevice = null;
        eyeMassagerRssi = -99;
    }

    /**
     * Empties every per-search collection and the search result list, then hides the hint (8 is
     * View.GONE). It runs at the start of every add-device search.
     */
    public final void clearDeviceLists() {
        bondedDevicesByAddress.clear();
        pairedRssiByAddress.clear();
        addressNameMap.clear();
        earphoneAddresses.clear();
        translatorAddresses.clear();
        bleSpeakerAddresses.clear();
        pendingAddresses.clear();
        clearing = false;
        MultiTypeAdapter adapter = searchResultAdapter;
        ArrayList emptyItems = new ArrayList<>();
        ArrayList items = adapter.items;
        items.clear();
        items.addAll(emptyItems);
        adapter.notifyDataSetChanged();
        if (hintLayout != null) {
            hintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With audioEstablished true, the message is chosen by equipment kind: kinds 1 and 2 share the
     * glasses text, and unknown kinds get a generic line. With false, a warning title and text are
     * shown and App records that the user was warned. The dialog cannot be cancelled, so only the
     * confirm listener closes it.
     */
    public final void showConnectSuccessDialog(BluetoothDevice bluetoothDevice, boolean audioEstablished) {
        dismissLoadingDialog();
        if (audioEstablished) {
            ConnectionDiagnostics.onSuccessDialogShown();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_connect_success, null);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        TextView titleTextView = (TextView) dialogView.findViewById(R.id.tvTitle);
        TextView nameTextView = (TextView) dialogView.findViewById(R.id.tvDeviceNameTitle);
        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tvDescription);
        TextView confirmButton = (TextView) dialogView.findViewById(R.id.btnComplete);

        nameTextView.setText(getDeviceLabel(null, bluetoothDevice));
        if (audioEstablished) {
            int kind = App.getInstance().getEquipmentKind();
            String message;
            if (kind == 1 || kind == 2) {
                message = "点击确定进入AI眼镜主页";
            } else if (kind == 3) {
                message = "点击确定进入加湿器页面";
            } else if (kind == 4) {
                message = "点击确定进入录音机页面";
            } else if (kind == 6) {
                message = "点击确定进入护眼仪页面";
            } else if (kind == 7) {
                message = "点击确定进入AI血压计页面";
            } else if (kind == 8) {
                message = "点击确定进入AI耳机页面";
            } else {
                message = "设备已连接，点击确定继续";
            }
            messageTextView.setText(message);
        } else {
            titleTextView.setText("设备已连接，但音频未连接");
            messageTextView.setText("耳机/眼镜的经典蓝牙（音频）没连上，对讲、通话可能没有声音。\n可返回后点状态卡片上的「重试」，或先去上一台手机取消配对。");
            App.getInstance().setAudioNotReadyWarned(true);
        }

        Dialog dialog = alertDialogBuilder.create();
        confirmButton.setOnClickListener(new ActionClickListener4(this, 1, dialog));
        dialog.show();
        if (dialog.getWindow() != null) {
            // Layout settings are applied after show(), once the window exists. A transparent
            // background lets the inflated layout draw its own shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // The width is 85 % of the screen and the height wraps its content (-2). For example,
            // a 1080 px wide screen gives a 918 px wide dialog.
            dialog.getWindow().setLayout((int) ((double) screenWidth * 0.85d), -2);
        }
    }

    /**
     * 带屏耳机（ts1 前缀）：把经典蓝牙地址换成已扫描到的对应 BLE 设备，找不到时仍用原设备。
     */
    public final BluetoothDevice resolveDualModeDevice(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        if (!getDeviceName(device).trim().toLowerCase().startsWith("ts1")) {
            return device;
        }
        String classicAddr = getDeviceAddress(device);
        Set bleAddresses = this.bleSpeakerAddresses;
        if (bleAddresses.contains(classicAddr)) {
            return device;
        }
        for (String addr : (Set<String>) bleAddresses) {
            BluetoothDevice bleDevice = (BluetoothDevice) bondedDevicesByAddress.get(addr);
            if (bleDevice != null) {
                Log.i(TAG, "带屏耳机经典地址 " + classicAddr + " -> BLE 地址 " + addr);
                return bleDevice;
            }
        }
        Log.w(TAG, "带屏耳机未找到对应 BLE 广播，仍用原地址尝试: " + classicAddr + ", bleSet=" + bleAddresses);
        return device;
    }

    /**
     * Any previous loading dialog is closed first, so loadingDialog always refers to the one on
     * screen. Closing it goes through dismissLoadingDialog, because it cannot be cancelled.
     */
    public final void showLoadingDialog() {
        dismissLoadingDialog();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_loading_dialog, null);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        loadingDialog = alertDialogBuilder.create();
        loadingDialog.show();
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            loadingDialog.getWindow().setLayout((int) (screenWidth * 0.85F), -2);
        }
    }

    /**
     * Switches to search mode and resets the last search's results. The timeout starts before the
     * permission and Bluetooth checks, so the search still times out while a permission or
     * preflight dialog is open.
     */
    public final void startAddDevice() {
        addingDevice = true;
        myDevicesLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        titleText.setText("添加设备");
        addButton.setVisibility(View.GONE);
        clearDeviceLists();
        playScanAnimation();
        startScanTimeout();
        startBluetoothSearch();
    }

    /**
     * Starts a diagnostics session, then checks the scan permissions for the API level: scan and
     * connect on Android 12 and later, fine location before that. Missing permissions are
     * requested. If Bluetooth is not ready, the preflight dialog is shown with two retry handlers.
     * Only when both checks pass does startScan run.
     */
    public final void startBluetoothSearch() {
        ConnectionDiagnostics.beginSession(this, TAG);
        ArrayList<String> requiredPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add("android.permission.BLUETOOTH_SCAN");
            requiredPermissions.add("android.permission.BLUETOOTH_CONNECT");
        } else {
            requiredPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        }

        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        if (!deniedPermissions.isEmpty()) {
            AppUtils.showPermissionRationale(this, deniedPermissions.toArray(new String[0]), PERMISSION_REQUEST_CODE, new ConnectDeviceRunnable(this, 0));
            return;
        }

        BleScanStatus bleStatus = AppUtils.getScanStatus(this);
        // Any status other than OK stops the animation and clears scanInProgress, so the page does
        // not appear to be scanning behind the dialog.
        if (bleStatus != BleScanStatus.OK) {
            scanInProgress = false;
            stopScanAnimation();
            AppUtils.showScanPreflightDialog(
                    this,
                    bleStatus,
                    new BluetoothStateTask(this, bleStatus, 0),
                    new BluetoothStateTask(this, bleStatus, 1));
            return;
        }
        startScan();
    }

    public final void stopScanAnimation() {
        radarIcon.clearAnimation();
        pulseRingOuter.clearAnimation();
        pulseRingInner.clearAnimation();
    }

    /**
     * Stops everything tied to a search: animation, overall timeout, scanner and restartTask.
     * Connect paths call it before connecting, so scanning does not run alongside the new link.
     */
    public final void stopScanning() {
        stopScanAnimation();
        if (scanTimeoutTask != null) {
            mainHandler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        if (classicScanner != null) {
            classicScanner.stopScan();
            classicScanner = null;
        }
        cancelScanTimeout();
    }

    /**
     * Decides whether a classic audio link is needed before success. Kinds 1, 2, 8 and 9 always
     * need one. Other kinds need one only if the address is in earphoneAddresses or the
     * lower-cased name contains "echo" or "zh". For example, kind 3 with name "Humidifier" goes
     * straight to the success dialog.
     */
    public final void startClassicBluetoothFlowBeforeSuccessDialog(BluetoothDevice device) {
        if (device == null) {
            showConnectSuccessDialog(device, true);
            return;
        }
        int kind = App.getInstance().getEquipmentKind();
        boolean isEarphoneOrGlass = (kind == 1 || kind == 2 || kind == 8 || kind == 9);
        if (!isEarphoneOrGlass) {
            String lowerName = getDeviceName(device).toLowerCase();
            String deviceAddress = device.getAddress();
            if ((deviceAddress == null || !earphoneAddresses.contains(deviceAddress))
                    && !lowerName.contains("echo") && !lowerName.contains("zh")) {
                showConnectSuccessDialog(device, true);
                return;
            }
        }

        // Without the connect permission, or with an empty address, the classic step is skipped
        // and success is shown. The user is not left waiting on a link that cannot be checked.
        if (!hasBluetoothConnectPermission()) {
            Log.w(TAG, "缺少 BLUETOOTH_CONNECT 权限，跳过经典蓝牙连接流程");
            showConnectSuccessDialog(device, true);
            return;
        }
        String address = getDeviceAddress(device);
        if (address.isEmpty()) {
            Log.w(TAG, "目标设备地址为空，跳过经典蓝牙连接流程");
            showConnectSuccessDialog(device, true);
            return;
        }
        BluetoothScoManager btManager = App.getInstance().getSystemBluetoothManager();
        // Asks the manager to turn the adapter on when it reports disabled. The connection check
        // below still runs at once.
        if (!btManager.adapterEnabled) {
            btManager.enableBluetooth();
        }
        // If the audio link already exists, only audio routing is set up, and no permission dialog
        // or poll is started.
        if (isClassicConnected(btManager, address)) {
            Log.d(TAG, "经典蓝牙已连接，确保SCO音频路由建立: " + address);
            btManager.onAudioDeviceReady(address);
            showConnectSuccessDialog(device, true);
            return;
        }
        // Cleared first, so an earlier target's poll or dialog cannot run against the new address.
        // classicStartTime marks when this attempt began.
        resetClassicState();
        classicActive = true;
        classicStartTime = System.currentTimeMillis();
        classicAddress = address;
        classicDevice = device;
        showClassicBluetoothPermissionDialog(btManager, address);
    }

    /**
     * Starts a second scan with its own listener. restartTask is rescheduled 15 s later, and the
     * cancel before it keeps only one restartTask pending.
     */
    public final void startClassicScan() {
        searchPending = false;
        BleScanner scanner = new BleScanner(this);
        classicScanner = scanner;
        scanner.listener = new ConnectDeviceCallback(this, 2);
        scanner.startScan();
        cancelScanTimeout();
        restartTask = new ConnectDeviceRunnable(this, 9);
        mainHandler.postDelayed(restartTask, 15000L);
    }

    /**
     * Before scanning, a GATT that exists but is not connected is shut down and released,
     * auto-reconnect is turned back on and the cached write characteristic is cleared. Bonded eye
     * massagers are then added to bondedDevicesByAddress, so they are known even if they never
     * advertise during the scan.
     */
    public final void startScan() {
        scanInProgress = false;
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        if (bleMgr != null && bleMgr.gatt != null && !bleMgr.isConnected()) {
            Log.d(TAG, "扫描前释放残留 GATT（gatt非空但未连接，设备关机后常见）");
            bleMgr.shutdown();
            bleMgr.release();
            bleMgr.autoReconnect = true;
            Log.d("BLEConnectionManager", "自动重连已".concat("启用"));
            App.getInstance().setWriteCharacteristic(null);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && hasBluetoothConnectPermission()) {
            try {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices != null && !bondedDevices.isEmpty()) {
                    for (BluetoothDevice device : bondedDevices) {
                        String deviceName = getDeviceName(device);
                        if (isEyeMassagerName(deviceName)) {
                            String address = device.getAddress();
                            if (address != null && !address.isEmpty()) {
                                bondedDevicesByAddress.put(address, device);
                                // An RSSI already stored for this address is kept. Only new
                                // entries get the eyeMassagerRssi value.
                                if (!pairedRssiByAddress.containsKey(address)) {
                                    pairedRssiByAddress.put(address, eyeMassagerRssi);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("读取已配对护眼仪失败: "), TAG);
            }
        }
        runOnUiThread(new ConnectDeviceRunnable(this, 1));
        BleScanner classicScanner = new BleScanner(this);
        this.classicScanner = classicScanner;
        classicScanner.listener = new ConnectDeviceCallback(this, 1);
        classicScanner.startScan();
    }

    /**
     * Any earlier timeout is removed first, so a restarted search gets a fresh full timeout
     * instead of two pending ones.
     */
    public final void startScanTimeout() {
        if (scanTimeoutTask != null) {
            mainHandler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        // 定位未开启时超时 8 秒，否则 20 秒
        scanTimeoutTask = new ConnectDeviceRunnable(this, 16);
        long timeout = !AppUtils.isLocationEnabled(this) ? 8000L : 20000L;
        mainHandler.postDelayed(scanTimeoutTask, timeout);
    }

    /**
     * Shows the classic pairing guide in place of the loading and permission dialogs. When the
     * manager reports that the target has no audio profile, the remote UUIDs are logged and the
     * guide gets the flag. The current guide is passed in so AppUtils can act on it, and the
     * stored reference changes only when a dialog is returned.
     */
    public final void showPairingDialog() {
        dismissLoadingDialog();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissClassicBluetoothPermissionDialog();
        BluetoothScoManager btManager = App.getInstance().getSystemBluetoothManager();
        boolean missingAudioProfile = btManager != null && classicAddress != null && btManager.hasNoAudioProfile(classicAddress);
        if (missingAudioProfile) {
            ConnectionDiagnostics.step("classic.uuids", "missing=true " + btManager.getRemoteUuids(classicAddress));
        }
        AlertDialog currentDialog = pairingDialog;
        String displayName = getDisplayName();
        String deviceName;
        // The name shown in the guide: classicName if set, then the scanned name. Because
        // getDeviceName returns a placeholder instead of blank, the getDisplayName fallback
        // applies only to an all-blank name.
        if (classicName != null && !classicName.trim().isEmpty()) {
            deviceName = classicName.trim();
        } else {
            String scannedName = getDeviceName(classicDevice);
            deviceName = !scannedName.trim().isEmpty() ? scannedName.trim() : getDisplayName();
        }
        AlertDialog newDialog = AppUtils.showClassicBluetoothGuide(
                this, currentDialog, displayName, deviceName, missingAudioProfile, new ConnectDeviceCallback(this, 3));
        if (newDialog != null) {
            pairingDialog = newDialog;
        }
    }

    /**
     * Does nothing once the activity is finishing. Any open copy is replaced, so only one
     * permission dialog exists, and allow receives both the manager and the address.
     */
    public final void showClassicBluetoothPermissionDialog(BluetoothScoManager btManager, final String address) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissClassicBluetoothPermissionDialog();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_classic_bt_permission, null);
        TextView titleText = (TextView) dialogView.findViewById(R.id.tvPermissionTitle);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tvPermissionMessage);
        TextView allowButton = (TextView) dialogView.findViewById(R.id.btnPermissionAllow);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.btnPermissionCancel);
        String normalizedName = AppUtils.normalizeDeviceModel(getDisplayName());
        titleText.setText("允许应用 示例助手 访问 " + normalizedName + "?");
        messageText.setText("此应用将能在您的手机和所选设备之间同步信息，例如来电者的姓名");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        classicPermissionDialog = alertDialogBuilder.create();
        // Allow gets the manager and target address, so the listener can act on this flow's
        // device.
        allowButton.setOnClickListener(new ActionClickListener3(2, this, btManager, address));
        cancelButton.setOnClickListener(new ConnectDeviceClickListener(this, 1));
        classicPermissionDialog.show();
        if (classicPermissionDialog.getWindow() != null) {
            classicPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            classicPermissionDialog.getWindow().setLayout((int) (screenWidth * 0.85F), -2);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        deviceHistoryManager = new DeviceHistoryStore(this);
        titleText = (TextView) findViewById(R.id.health_detector_tongue_card);
        backButton = (ImageButton) findViewById(R.id.iv_back);
        addButton = (TextView) findViewById(R.id.btn_add_device);
        myDevicesLayout = (LinearLayout) findViewById(R.id.ll_my_devices);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search_devices);
        emptyView = (TextView) findViewById(R.id.dt_empty_view);
        radarIcon = (ImageView) findViewById(R.id.iv_radar);
        pulseRingOuter = findViewById(R.id.view_pulse_outer);
        pulseRingInner = findViewById(R.id.view_pulse_inner);
        hintLayout = (LinearLayout) findViewById(R.id.ll_search_hint);
        tipText = (TextView) findViewById(R.id.tv_search_tip);
        helpButton = (TextView) findViewById(R.id.btn_help);
        deviceList = (RecyclerView) findViewById(R.id.rv_my_devices);
        searchResultList = (RecyclerView) findViewById(R.id.rv_search_results);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        searchResultList.setLayoutManager(new LinearLayoutManager(this));
        myDeviceAdapter = new HistoryAdapter(new ConnectDeviceCallback(this, 0));
        searchResultAdapter = new MultiTypeAdapter(new InstructionItemClickListener(this));
        deviceList.setAdapter(myDeviceAdapter);
        searchResultList.setAdapter(searchResultAdapter);
        backButton.setOnClickListener(new ConnectDeviceClickListener(this, 0));
        addButton.setOnClickListener(new ConnectDeviceClickListener(this, 2));
        helpButton.setOnClickListener(new ConnectDeviceClickListener(this, 3));
        // Back presses go through the dispatcher callback registered here instead of the default
        // finish.
        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.ConnectDeviceBackCallback(this));
        openScanRequested = getIntent().getBooleanExtra("open_scan", false);
        addingDevice = false;
        myDevicesLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        titleText.setText("我的设备");
        addButton.setVisibility(View.VISIBLE);
        stopScanning();
        refreshDeviceLists();
        refreshDeviceLists();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        stopScanning();
        ConnectionDiagnostics.onHostPageDestroyed();
        dismissLoadingDialog();
        resetClassicState();
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        if (bleConnectCallback != null) {
            bleMgr.removeListener(bleConnectCallback);
            bleConnectCallback = null;
        }

        // 2b: 页面销毁时恢复 BLE 连接
        if (restorePending && handoffDevice != null) {
            Log.d(TAG, "2b: 页面销毁，恢复 BLE 连接");
            restorePending = false;
            bleMgr.connect(handoffDevice);
            handoffDevice = null;
        }

        AiEarphoneDeviceManager session = scanSession;
        if (session != null) {
            // 取消超时任务
            if (session.timeoutTask != null) {
                session.handler.removeCallbacks(session.timeoutTask);
                session.timeoutTask = null;
            }
            session.connectRequest = null;
            scanSession = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int grantResult : grantResults) {
                if (grantResult != 0) {
                    stopScanAnimation();
                    AppUtils.showPermissionMissingDialog(this, "蓝牙", "搜索和连接设备", new ConnectDeviceRunnable(this, 6));
                    return;
                }
            }
            startScan();
        } else if (requestCode == REQUEST_CODE_MICROPHONE) {
            // Set on denial too, so the chain goes on to the storage step instead of asking again.
            microphonePermissionGranted = true;
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                Log.d(TAG, "麦克风权限被用户拒绝，跳过");
            } else {
                Log.d(TAG, "麦克风权限已授权");
            }
            checkPermissionsAndStart();
        } else if (requestCode == REQUEST_CODE_STORAGE) {
            storagePermissionGranted = true;
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                Log.d(TAG, "文件读写权限被用户拒绝，跳过");
            } else {
                Log.d(TAG, "文件读写权限已授权");
            }
            checkPermissionsAndStart();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshDeviceLists();
        if (resumeRefresh) {
            resumeRefresh = false;
            if (addingDevice && !isFinishing() && !isDestroyed()) {
                mainHandler.postDelayed(new ConnectDeviceRunnable(this , 14), 800L);
            }
        }
        if (!startupHandled) {
            checkPermissionsAndStart();
        }
        // A true result means the flow has just completed inside the check, so no poll is
        // restarted.
        if (classicActive && !checkClassicBluetoothReadyAndContinue()) {
            classicStartTime = System.currentTimeMillis();
            beginClassicBluetoothPolling();
        }
    }
}
