/*
 * Runs the main screen's navigation to the image-recognition page, its device title driven by BLE
 * state, and its Wi-Fi connection flow. connectToWifi checks its arguments and permissions first.
 * It then skips the work when the target network is already usable, reuses or refuses a connection
 * attempt that is already running, backs up the current Wi-Fi and raises switch guards for device
 * binding, and finally starts WifiConnectThread. updateDeviceNameFromBluetooth reads the
 * wifiSwitching flag on bleConnectionManager, so a title refresh during a device Wi-Fi switch
 * leaves the shown name alone unless the caller allows it.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import app.audio.ui.BleAudioFragment;
import app.audio.ui.FileFragment;
import app.audio.ui.VideoFragment;
import app.audio.ui.VlcVideoFragment;
import app.audio.ui.WifiConnectFragment;
import app.receiver.DispatchingReceiver;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionCallback;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 主页面
 */
public class MainActivity extends AppCompatActivity {

    private BleConnectionCallback bleConnectionCallback;

    // 蓝牙状态UI控件
    private LinearLayout layoutClassicBluetoothStatus;
    private ImageView ivClassicBluetoothStatus;
    private ImageView ivClassicBluetoothArrow;
    private TextView tvClassicBluetoothState;

    // 设备信息UI控件
    private LinearLayout deviceInfoLayout;
    private TextView tvDeviceName;
    private TextView tvDeviceModel;
    private TextView tvDeviceVersion;
    private TextView tvBatteryInfo;
    private TextView tvColor;
    private TextView tvConnectionStatus;
    private TextView tvCustomerId;
    private TextView tvProductId;
    private LinearLayout layoutAudioWarningBanner;

    // 准备对话框控件
    private TextView tvPreparationMessage;
    private TextView tvPreparationStage;

    // Azure手动激活控件
    private SwitchCompat switchAzureManual;
    private TextView tvAzureManualStatus;
    private View btnAzureManualActivate;

    // 对话框
    private androidx.appcompat.app.i_2 audioNotReadyDialog;
    private androidx.appcompat.app.i_2 characteristicDialog;
    private androidx.appcompat.app.i_2 deviceDialog;
    private androidx.appcompat.app.i_2 modelDownloadDialog;
    private androidx.appcompat.app.i_2 preparationDialog;

    private static final String TAG = "MainActivity";
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1001;
    private static final int REQUEST_WIFI_CONNECT_PERMISSIONS = 1002;
    private static final String WIFI_PREFS_NAME = "wifi_backup_prefs";
    private static final String KEY_ORIGINAL_SSID = "original_ssid";
    private static final String KEY_ORIGINAL_PASSWORD = "original_password";
    private static final String KEY_ORIGINAL_NETWORK_ID = "original_network_id";
    private static final int INVALID_WIFI_NETWORK_ID = -1;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, so the limit is 20 MiB.
     */
    private static final int IMAGE_RECOGNITION_HTTP_MAX_BYTES = 20 * 1024 * 1024;
    /**
     * The values are in milliseconds: 0, 1.2 and 2.8 seconds, each counted from the same starting
     * point.
     */
    private static final long[] VOICE_PHOTO_COUNT_REFRESH_DELAYS_MS = {0L, 1200L, 2800L};
    private static final String DEFAULT_DEVICE_WIFI_API = "http://192.168.96.1/api/glass/file-list";
    /**
     * The retry count pairs with 1500 ms connect and read timeouts, so each verification try is
     * bounded by the two 1.5-second limits.
     */
    private static final int DEVICE_WIFI_API_VERIFY_RETRIES = 3;
    private static final int DEVICE_WIFI_API_VERIFY_CONNECT_TIMEOUT_MS = 1500;
    private static final int DEVICE_WIFI_API_VERIFY_READ_TIMEOUT_MS = 1500;
    /**
     * 6000 ms is a 6-second grace period.
     */
    private static final int HUAWEI_GOA_AL80_PHOTO_TRANSFER_INTERRUPT_GRACE_MS = 6000;
    /**
     * 300000 ms is 5 minutes.
     */
    private static final long AZURE_MANUAL_DURATION_MS = 300000L;
    private static final int CLASSIC_BT_EVENT_REFRESH_RETRY_COUNT = 5;
    private static final long CLASSIC_BT_EVENT_REFRESH_RETRY_DELAY_MS = 350L;

    // 文件传输超时与重传参数
    private static final int FILE_TRANSFER_FIRST_PACKET_TIMEOUT_MS = 20000;
    private static final int FILE_TRANSFER_IDLE_END_TIMEOUT_MS = 15000;
    private static final int MAX_TRANSFER_END_RETRY = 10;
    private static final int MISSING_PACKET_RETRY_BACKPRESSURE_TIMEOUT_MS = 1200;
    private static final int MISSING_PACKET_RETRY_BATCH_INTERVAL_MS = 60;
    private static final int MISSING_PACKET_RETRY_BATCH_QUEUE_WATERMARK = 1;
    private static final int MISSING_PACKET_RETRY_BATCH_SIZE = 1;
    private static final int MISSING_PACKET_RETRY_MAX_ROUNDS = 5;
    private static final int MISSING_PACKET_RETRY_PROGRESS_SETTLE_MS = 350;
    private static final int MISSING_PACKET_RETRY_QUEUE_DRAIN_POLL_MS = 60;
    private static final int MISSING_PACKET_RETRY_QUEUE_DRAIN_TIMEOUT_MS = 1600;
    private static final int MISSING_PACKET_RETRY_SETTLE_MS = 500;

    // BLE特征值UUID
    private static final UUID TARGET_SERVICE_UUID = UUID.fromString("01000100-0000-2000-8000-009078563412");
    private static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("02000200-0000-2000-8000-009178563412");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("03000300-0000-2000-8000-009278563412");

    private FileUploadManager fileUploadManager;

    // 连接管理器

    private BleConnectionManager bleConnectionManager;

    private BleScanner bleScanner;

    // 设备扫描与特征值列表
    private ArrayAdapter<String> deviceAdapter;
    private ArrayAdapter<String> charAdapter;
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    private List<BluetoothGattCharacteristic> availableCharacteristics = new ArrayList<>();
    private List<String> deviceStrings = new ArrayList<>();
    private List<String> charStrings = new ArrayList<>();
    private int sequenceNumber = 0;

    /**
     * This Handler is bound to the main Looper, so anything it posts runs on the UI thread and may
     * touch views directly.
     */
    private final Handler classicBluetoothEventRefreshHandler = new Handler(Looper.getMainLooper());

    private int classicBluetoothPendingRefreshRetries = 0;
    private final Runnable classicBluetoothEventRefreshRunnable = new MainActivityRunnable(this, 0);
    private boolean classicBluetoothReceiverRegistered = false;
    // 蓝牙状态广播接收器

    private final BroadcastReceiver classicBluetoothStatusReceiver = new DispatchingReceiver(this, 6);
    
    private final Object mWifiApInfoDispatchLock = new Object();

    private String mConnectingWifiSsid;
    private String mLastDeliveredApInfoKey;
    String mLastApSsid;
    String mLastApPassword;
    private ResultCallback mWifiApInfoCallback;
    // 原始WiFi信息备份
    private String mOriginalWifiSsid = null;
    private boolean mWifiRestoreFailurePromptShown = false;
    private String mOriginalWifiPassword = null;

    // 蓝牙数据接收缓冲区
    private final byte[] mBleReceiveBuffer = new byte[32768];
    private int mBleReceiveBufferLen = 0;

    // 原始WiFi网络ID
    private int mOriginalWifiNetworkId = -1;

    // WiFi连接保护
    private final Object mWifiConnectionStateLock = new Object();
    private boolean mWifiConnectionInProgress = false;
    private boolean mNeedRestoreWifi = false;  // 是否需要恢复原始WiFi连接
    private boolean pendingRescanAfterSettings = false; // 返回后是否继续扫描
    private boolean mPendingDeviceWifiRequest;
    private String mPendingWifiSsid;
    private String mPendingWifiPassword;
    private ChatCallback mPendingWifiConnectionCallback;
    private Network mDeviceWifiNetwork;
    private String mActiveDeviceWifiSsid;

    private ConnectivityManager.NetworkCallback mDeviceWifiNetworkCallback;

    private String mLastDiskCapacityApi;

    private long mLastDiskCapacityFetchAtMs;

    private String mLatestWifiOperationApi;

    // 命令队列系统
    private Queue<BleCommand> commandQueue = new LinkedList<>();
    private boolean isCommandSending = false;
    /**
     * Like the other handlers here, it uses the main Looper, so its callbacks run one at a time on
     * the UI thread.
     */
    private final Handler commandHandler = new Handler(Looper.getMainLooper());

    private final Handler fileRetransmitHandler = new Handler(Looper.getMainLooper());

    private FileFragment fileFragment;

    private VideoFragment videoFragment;

    private VlcVideoFragment vlcVideoFragment;

    private BleAudioFragment bleAudioFragment;
    private WifiConnectFragment channelFragment;

    private final Runnable batteryPollRunnable = new MainActivityRunnable(this, 1);


    private Runnable mFileTransferIdleRunnable;

    private Runnable mPendingPhotoTransferInterruptRunnable;

    private int mMissingPacketRetryRound = 0;

    private boolean mMissingPacketRetryInProgress = false;

    private byte mMissingPacketRetryHandle = 0;

    private byte mCurrentTransferFileHandle = 0;

    private byte mLastValidTransferFileHandle = 0;

    private int mMissingPacketRetryRoundStartReceivedCount = 0;

    private boolean mCurrentFileTransferEndDispatched = false;

    private int mPendingTransferEndRetryCount = 0;

    private final Handler fileTransferStateHandler = new Handler(Looper.getMainLooper());

    private int mLastReceivedPacketCount = 0;

    private int mIdleCheckCount = 0;

    private boolean isAudioDecodingActive = false;
    private boolean isNavigatingWithinApp = false;
    private CountDownTimer azureCountDownTimer;

    // 触摸和手势检测器

    private android.view.GestureDetector gestureDetector;



    /**
     * Convenience overload with no callback, so no success or error is reported to the caller; it
     * ends in the four-argument form with device binding off.
     */
    private void connectToWifi(String ssid, String password) {

        connectToWifi(ssid, password, null);

    }

    /**

     * 切换到图像识别页面

     * 只负责页面跳转，不处理摄像头控制

     */

    private void switchToImageRecognitionActivity() {

        // Passing null for both arguments makes the two-argument overload skip the image extras.
        switchToImageRecognitionActivity(null, null);

    }
    

    /**

     * 切换到图像识别页面（带图片参数）

     * 只负责页面跳转，不处理摄像头控制

     * @param imagePath 图片路径（可选）

     * @param imageName 图片名称（可选）

     */

    private void switchToImageRecognitionActivity(String imagePath, String imageName) {

        // Any exception while building or starting the intent is logged and swallowed, so the
        // caller never learns that navigation failed.
        try {

            Intent intent = new Intent(MainActivity.this, ImageRecognitionActivity.class);

            

            // 如果是从图片识别按钮点击的，传递图片参数

            if (imagePath != null && imageName != null) {

                // Extras are added only when both the path and the name are non-null; a path
                // without a name is dropped completely.
                intent.putExtra("image_path", imagePath);

                intent.putExtra("image_name", imageName);

                Log.d(TAG, "传递图片参数到图像识别页面: " + imagePath + ", " + imageName);

            }

            
            // 传递蓝牙连接状态信息
            intent.putExtra("BLUETOOTH_CONNECTED",
                App.getInstance().getBleConnectionManager() != null && 
                App.getInstance().getBleConnectionManager().isConnected());
            // The BLUETOOTH_CONNECTED extra just above is a snapshot taken now; it is false when
            // the App has no BleConnectionManager at all.
            intent.putExtra("AUTO_START_RECOGNITION", true);
            // With CLEAR_TOP, an ImageRecognitionActivity instance already in the task is brought
            // forward and the activities above it are finished, instead of a second copy being
            // stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            startActivity(intent);

            Log.d(TAG, "成功启动ImageRecognitionActivity，切换到图像识别页面，并设置自动开始识别");

        } catch (Exception e) {

            Log.e(TAG, "启动ImageRecognitionActivity失败: " + e.getMessage());

        }

    }

    /**
     * 根据蓝牙连接状态更新标题
     * 规则：
     * 1. 如果设备名称不为空且蓝牙连接，显示设备名称
     * 2. 其他情况一律显示"智能眼镜"
     * 
     * WiFi切换保护期内不更新显示，保持当前设备名称（除非明确允许）
     */

    private void updateDeviceNameFromBluetooth() {

        // Passes false, so the Wi-Fi switch guard is respected and the title is frozen while
        // wifiSwitching is set.
        updateDeviceNameFromBluetooth(false);

    }



    private void updateDeviceNameFromBluetooth(boolean allowDuringWifiSwitch) {

        // Before the views or the manager exist, the call does nothing and the title stays as it
        // is.
        if (tvDeviceName == null || bleConnectionManager == null) {

            return;

        }
        
        // WiFi切换期间跳过显示更新，保持当前显示状态
        if (!allowDuringWifiSwitch && bleConnectionManager.wifiSwitching) {
            // Returning here keeps the previous title even if the link state changes mid-switch;
            // callers pass true to force a refresh.
            Log.d(TAG, "WiFi切换保护期内，保留当前设备名称显示");
            return;
        }



        // refreshConnectionState decides the branch; false always falls back to the default title,
        // whatever device objects App still holds.
        if (!bleConnectionManager.refreshConnectionState()) {

            tvDeviceName.setText("智能眼镜");

            Log.d(TAG, "BLE未连接，显示默认标题");

            return;

        }



        BluetoothDevice connectedDevice = App.getInstance().getConnectedDevice();

        if (connectedDevice == null) {

            // The connected device wins; the selected device is only a fallback when App reports
            // no connected one.
            connectedDevice = App.getInstance().getSelectedBluetoothDevice();

        }



        if (connectedDevice == null) {

            tvDeviceName.setText("智能眼镜");

            return;

        }



        // 检查设备名称是否为空

        String deviceName = connectedDevice.getName();

        // The name is trimmed first, so a name of "  " counts as empty and the default title is
        // shown.
        if (deviceName != null && !deviceName.trim().isEmpty()) {

            // 设备名称不为空且蓝牙连接，显示设备名称

            tvDeviceName.setText(deviceName);

            Log.d(TAG, "使用蓝牙设备名更新标题: " + deviceName);



        } else {

            // 设备名称为空，显示"智能眼镜"

            tvDeviceName.setText("智能眼镜");

        }

    }



    /**

     * 连接到指定的WiFi热点

     */

    public void connectToWifi(String ssid, String password, ChatCallback callback) {

        // Plain connections skip device network binding, so an SSID match alone can short-circuit
        // the flow.
        connectToWifi(ssid, password, callback, false);

    }

    /**
     * Checks run in this order: non-empty SSID and password, permissions, already-connected
     * shortcuts, single-attempt gate, backup and guards, then the background thread.
     */
    public void connectToWifi(String ssid, String password, ChatCallback callback, boolean requireDeviceNetworkBinding) {

        // 参数验证

        if (ssid == null || ssid.isEmpty()) {

            // Both empty-argument exits return without calling the callback, so a caller waiting
            // on it gets no reply.
            Log.w(TAG, "WiFi信息不完整，无法连接");

            return;

        }

        if (password == null || password.isEmpty()) {

            Log.w(TAG, "WiFi信息不完整，无法连接");

            return;

        }



        // All four arguments are handed over; when it returns false this method stops here and
        // does not call the callback itself.
        if (!ensureDeviceWifiPermissions(ssid, password, callback, requireDeviceNetworkBinding)) {

            return;

        }



        // This is true only when binding is required, the SSID equals mActiveDeviceWifiSsid and
        // mDeviceWifiNetwork is non-null; with binding off it is always false.
        boolean hasActiveDeviceNetwork = requireDeviceNetworkBinding
                && ssid.equals(mActiveDeviceWifiSsid)
                && mDeviceWifiNetwork != null;

        

        // 检查当前WiFi状态，避免不必要的重复连接

        if (isCurrentWifiMatched(ssid) && !requireDeviceNetworkBinding) {

            // For a plain connect, a matched SSID is enough, and the callback is still routed
            // through dispatchWifiConnectedWithValidation rather than being told of success
            // directly.
            Log.d(TAG, "目标WiFi已连接，无需重复连接 - SSID: " + ssid);

            if (callback != null) {

                dispatchWifiConnectedWithValidation(ssid, requireDeviceNetworkBinding, callback);

            }

            return;

        }

        // With binding required, a matched SSID also needs the recorded Network; both together
        // allow the shortcut.
        if (requireDeviceNetworkBinding && isCurrentWifiMatched(ssid) && hasActiveDeviceNetwork) {

            Log.d(TAG, "设备WiFi已连接且Network绑定有效，无需重复连接 - SSID: " + ssid);

            if (callback != null) {

                dispatchWifiConnectedWithValidation(ssid, requireDeviceNetworkBinding, callback);

            }

            return;

        }

        // This case only logs and falls through to a full new attempt; a binding request with an
        // unmatched SSID skips all three shortcuts.
        if (requireDeviceNetworkBinding && isCurrentWifiMatched(ssid) && !hasActiveDeviceNetwork) {

            Log.w(TAG, "设备WiFi SSID匹配但Network绑定已释放，需要重新建立WifiNetworkSpecifier绑定 - SSID: " + ssid);

        }

        

        // 检查是否已有 WiFi 连接流程在进行

        if (!beginWifiConnectionAttempt(ssid)) {

            // 如果是相同SSID的连接流程，复用现有流程

            if (isWifiConnectionInProgressForSsid(ssid)) {

                // beginWifiConnectionAttempt refused, but the running attempt is for this same
                // SSID, so the caller is attached to it instead of starting a second one.
                Log.d(TAG, "复用进行中的WiFi连接流程 - SSID: " + ssid);

                waitForExistingWifiConnectionResult(ssid, callback, requireDeviceNetworkBinding);

            } else {

                // A different SSID is in progress; only one attempt may run, so this request fails
                // at once through the callback, if one was given.
                Log.w(TAG, "其他WiFi连接流程进行中，无法连接 - SSID: " + ssid);

                if (callback != null) {

                    callback.onError(ssid, "其他WiFi连接流程进行中，请稍后重试");

                }

            }

            // Both refused branches return, so no backup, guard or thread is started for a request
            // that did not pass the gate.
            return;

        }

        

        // 设备WiFi切换前：备份当前WiFi并启用切换保护

        if (requireDeviceNetworkBinding) {

            // The backup runs only after the gate has been passed, so only the attempt that owns
            // the connection records the Wi-Fi to restore, and it does so before any switching.
            saveCurrentWifiInfo();

            // 设置 WiFi 切换状态
            EnhancedWebSocketManager wsMgr = App.getInstance().getEnhancedWebSocketManager();
            if (wsMgr != null) {
                // The WebSocket manager is told a switch is under way; when App has none, this
                // step is skipped.
                wsMgr.setWifiSwitching(true);
            }

            if (bleConnectionManager != null) {

                // While bleConnectionManager.wifiSwitching is set, updateDeviceNameFromBluetooth
                // keeps the current title, so the name does not fall back to the default while BLE
                // state shifts.
                bleConnectionManager.startWifiSwitchGuard();

                Log.d(TAG, "已启用BLE WiFi切换保护");

            }

        }

        // 在新线程中执行WiFi连接

        Thread wifiThread = new Thread(new WifiConnectThread(this, ssid, password, requireDeviceNetworkBinding, callback));

        // The connection itself runs off the UI thread; this method returns before it finishes,
        // and any result reaches the callback only through WifiConnectThread, which holds it.
        wifiThread.start();

    }

}
