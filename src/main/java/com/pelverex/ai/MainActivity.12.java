/*
 * Main home screen for a Bluetooth LE device. On creation it registers itself with the App
 * singleton and borrows the shared BLE connection manager. If a link already exists it handles or
 * discovers GATT services, and it routes every button through ActionClickListener with an integer
 * action code. onResume re-syncs whatever may have changed while the screen was hidden: a pending
 * rescan, restoring the phone's original WiFi, connection status, the classic Bluetooth receiver
 * and the speech-switch countdown. onPause and onDestroy undo those registrations. Outgoing device
 * commands are built as little-endian frames with a checksum and queued as BleCommand objects.
 */
package com.pelverex.ai;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCallback;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.CheckSumUtil;
import com.pelverex.ai.service.CheckoutQueueManager;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import com.pelverex.ai.util.AppUtils;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private TextView tvConnectionStatus, tvDeviceName;
    private BleConnectionManager bleConnectionManager;
    private int sequenceNumber = 0;
    private BleScanner bleScanner;
    private GestureDetector gestureDetector;
    private BleCallback bleConnectionCallback;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    private LinearLayout layoutClassicBluetoothStatus;
    private TextView tvClassicBluetoothState;
    private ImageView ivClassicBluetoothStatus;
    private ImageView ivClassicBluetoothArrow;
    private LinearLayout layoutAudioWarningBanner;
    // 保存最近收到的WiFi连接命令信息
    String mLastApSsid;
    String mLastApPassword;
    /**
     * Both reset methods clear this; resetWifiApInfoDeliveryKey clears only this field and keeps
     * the stored SSID and password.
     */
    private String mLastDeliveredApInfoKey;

    /**
     * Guards the three AP info fields so a reset clears them as one step.
     */
    private final Object mWifiApInfoDispatchLock = new Object();


    
    // 保存原WiFi连接信息
    private String mOriginalWifiSsid = null;
    /**
     * Cleared at the start of every restoreOriginalWifiAndReconnect call, so each restore attempt
     * starts with the prompt not yet shown.
     */
    private boolean mWifiRestoreFailurePromptShown = false;

    private static final String TAG = "MainActivity";
    
    // 保存连接密码
    private String mOriginalWifiPassword = null;
    
    // 保存原网络ID（Android 10以下）
    private int mOriginalWifiNetworkId = -1;
    /**
     * Separate from the AP info lock; guards only the in-progress flag and the SSID being
     * connected.
     */
    private final Object mWifiConnectionStateLock = new Object();
    private boolean mWifiConnectionInProgress = false;
    private String mConnectingWifiSsid;

    
    private static final int PERMISSION_REQUEST_CODE = 1002;



    // SwitchCompat 实例
    private SwitchCompat switchAzureManual;
    private View btnAzureManualActivate;
    private TextView tvAzureManualStatus;
    // 标记是否需要在返回时恢复原WiFi
    private boolean mNeedRestoreWifi = false;
    /**
     * One-shot flag: onResume clears it, then starts a Bluetooth search only if the activity is
     * not finishing or destroyed.
     */
    private boolean pendingRescanAfterSettings = false;
    /**
     * Set before finish() when moving to DeviceSelectActivity, so onDestroy keeps the shared
     * Bluetooth manager and the App's main-activity reference.
     */
    private boolean isNavigatingWithinApp = false;
    // 声明 Handler 实例，最好在 Activity 销毁时移除所有消息
    private final Handler commandHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts false, so processAudioData drops every buffer until this is set true.
     */
    private boolean isAudioDecodingActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 初始化核心BLE管理器
        App app = App.getInstance();
        // The connection manager is owned by App and shared; this activity only registers a
        // listener on it and removes it in onDestroy.
        bleConnectionManager = app.getBleConnectionManager();
        app.setCurrentActivity(this);
        app.setMainActivity(this);
        // 初始化检查队列管理器
        CheckoutQueueManager.getInstance();
        // 让应用级悬浮组件在 MainActivity 中可见、可拖动
        app.attachDraggableComponentToActivity(this);

        // 按需提示下载模型
        maybeShowModelDownloadDialog();
        // 获取视图引用
        bindDeviceInfoViews();

        // 初始化蓝牙连接回调
        setupConnectionCallbacks();
        
        // 如果BLE已连接，自动发现特征值
        if (bleConnectionManager != null && bleConnectionManager.isConnected() && bleConnectionManager.gatt != null) {
            // Cached services are handled at once; a null or empty list triggers discoverServices
            // instead. This runs after setupConnectionCallbacks has registered the callback.
            List<BluetoothGattService> services = bleConnectionManager.gatt.getServices();
            if (services == null || services.isEmpty()) {
                bleConnectionManager.gatt.discoverServices();
            } else {
                handleServicesDiscovered(services);
            }
        }
        
        // 检测目标activity参数,如果有则在特征值发现完成后跳转
        if ("album".equals(getIntent().getStringExtra("DEVICE_TYPE"))) {
            Log.d(TAG, "检测到目标活动参数: album，将在特征值发现完成后自动导航");
            // Stored in App rather than acted on here; the log says navigation to the album
            // happens once characteristic discovery completes.
            App.getInstance().setTargetActivity("album");
        }

        String currentDeviceType = ((App)getApplication()).getDeviceType();
        Log.d("ModeFragment", "当前设备类型: " + currentDeviceType);

// 语音模组
        LinearLayout layoutModule = findViewById(R.id.layout_module);
        // Every view gets an ActionClickListener with its own code (0 to 15); the code selects
        // which action runs on click.
        layoutModule.setOnClickListener(new ActionClickListener(this, 0));

// 保存列表
        LinearLayout layoutSave = findViewById(R.id.layout_save);
        layoutSave.setOnClickListener(new ActionClickListener(this, 7));

// 计时
        LinearLayout layoutTimer = findViewById(R.id.layout_timer);
        layoutTimer.setOnClickListener(new ActionClickListener(this, 8));

// 聊天记录
        LinearLayout layoutChatHistory = findViewById(R.id.layout_chat_history);
        // Null-checked because the layout may not contain this view; the chat-history, banner,
        // classic Bluetooth and activation views are treated the same way.
        if (layoutChatHistory != null) {
            layoutChatHistory.setOnClickListener(new ActionClickListener(this, 9));
        }

// 电子手册
        LinearLayout layoutEbook = findViewById(R.id.layout_ebook);
        layoutEbook.setOnClickListener(new ActionClickListener(this, 10));

// 找到关闭设备按钮并修改点击事件
        ImageView btnCloseDevice = findViewById(R.id.btn_close_device);
        btnCloseDevice.setOnClickListener(new ActionClickListener(this, 11));

        findViewById(2131361943).setOnClickListener(new ActionClickListener(this, 12));
        findViewById(2131362012).setOnClickListener(new ActionClickListener(this, 13));
        findViewById(2131362032).setOnClickListener(new ActionClickListener(this, 14));
        findViewById(2131362209).setOnClickListener(new ActionClickListener(this, 15));
        ((LinearLayout) findViewById(2131362732)).setOnClickListener(new ActionClickListener(this, 1));
        ((LinearLayout) findViewById(2131362690)).setOnClickListener(new ActionClickListener(this, 2));
        ((LinearLayout) findViewById(2131362733)).setOnClickListener(new ActionClickListener(this, 3));


        // 初始化连接状态显示
        tvConnectionStatus = findViewById(R.id.tv_connection_status);
        tvDeviceName = findViewById(R.id.tv_device_name);
        layoutAudioWarningBanner = findViewById(R.id.layout_audio_warning_banner);
        if (layoutAudioWarningBanner != null) {
            layoutAudioWarningBanner.setOnClickListener(new ActionClickListener(this, 4));
        }

        layoutClassicBluetoothStatus = findViewById(R.id.layout_classic_bt_status);
        tvClassicBluetoothState = findViewById(R.id.tv_classic_bt_state);
        ivClassicBluetoothStatus = findViewById(R.id.iv_classic_bt_status);
        ivClassicBluetoothArrow = findViewById(R.id.iv_classic_bt_arrow);
        if (layoutClassicBluetoothStatus != null) {
            layoutClassicBluetoothStatus.setOnClickListener(new ActionClickListener(this, 5));
        }
        // Called only after the classic Bluetooth views above are bound, so the initial state can
        // be drawn into them.
        updateClassicBluetoothStatusUI();


        btnAzureManualActivate = findViewById(R.id.btn_azure_manual_activate);
        tvAzureManualStatus = findViewById(R.id.tv_azure_manual_status);
        switchAzureManual = findViewById(R.id.switch_azure_manual);

        if (btnAzureManualActivate != null) {
            btnAzureManualActivate.setOnClickListener(new ActionClickListener(this, 6));
        }

        gestureDetector = new GestureDetector(this, new DraggableDoubleTapListener());

    }

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.option_menu, menu);
    return true;
}

@Override
public void onDestroy() {
    super.onDestroy();

    // 停止电池状态轮询
    stopBatteryPolling();

    if (bleConnectionManager != null) {
        if (bleConnectionCallback != null) {
            // Removing the listener from the shared manager stops BLE events reaching a destroyed
            // activity; the field is nulled so it cannot be removed twice.
            bleConnectionManager.removeListener(bleConnectionCallback);
            bleConnectionCallback = null;
        }
    }
    App.getInstance().setMainActivityBleCallbackRegistered(false);
    if (bleScanner != null) {
        bleScanner.stopScan();
        // The callback is detached as well as the scan stopped, so late scan results cannot reach
        // this activity.
        bleScanner.callback = null;
    }
    clearPendingPhotoTransferInterrupt();
    commandHandler.removeCallbacksAndMessages(null);
    unregisterClassicBluetoothStatusReceiver();
    cancelAzureManualCountdown();
    dismissModelDownloadDialog();
    
    // 如果Activity正在销毁且没有其他实例，释放SystemBluetoothManager资源
    if (isFinishing() && isTaskRoot() && !isNavigatingWithinApp) {
        // 只有当前Activity是任务根Activity且即将完全结束应用时才释放共享资源
        App.getInstance().releaseSystemBluetoothManager();
    }
    
    // Same three conditions as above, so the App keeps its main-activity reference during in-app
    // navigation.
    if (isFinishing() && isTaskRoot() && !isNavigatingWithinApp) {
        App.getInstance().setMainActivity(null);
    }
}

@SuppressLint({"NonConstantResourceId", "MissingPermission"})
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();

    if (id == R.id.menu_reconnect) {
        // 重新连接，回到设备选择页面
        isNavigatingWithinApp = true;
        Intent intent = new Intent(this, DeviceSelectActivity.class);
        startActivity(intent);
        finish();
        return true;
    } else if (id == R.id.search) {
        // 搜索功能 - 显示搜索弹窗
        showSearchPopup(findViewById(R.id.layout_save)); //todo 暂时用layout_save代入，以后可以使用findViewById(R.id.btn_settings)
        return true;
    } else if (id == R.id.settings) {
        // 设置功能 - 显示设置弹窗
        showSettingsPopup(findViewById(R.id.layout_save));  //todo 暂时用layout_save代入，以后可以使用findViewById(R.id.btn_settings)
        return true;
    } else if (id == R.id.menu_manual_camera) {
        // 开始拍照收到图片 - 发送拍照命令给小智开始摄像头识别
        startImageRecognition();
        return true;
    }

    return super.onOptionsItemSelected(item);
}

    @Override
    public void onPause() {
        super.onPause();
        // Balanced with registerClassicBluetoothStatusReceiver in onResume, so the receiver is
        // only active while the screen is in front.
        unregisterClassicBluetoothStatusReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // A single denied permission aborts the whole request with a dialog; the scan starts
            // only when every result is granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "蓝牙权限被拒绝，无法扫描设备");
                    AppUtils.showPermissionDeniedDialog(this, "蓝牙", "搜索和连接设备", null);
                    return;
                }
            }
            startBluetoothScanInternal();
            return;
        }
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Any denial fails the pending WiFi connection; otherwise the connection that was
            // waiting on the permission is resumed.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "WiFi权限被拒绝，无法自动连接设备WiFi");
                    failPendingWifiConnection("WiFi权限被拒绝");
                    return;
                }
            }
            resumePendingWifiConnection();
        }
    }

@Override
    public void onResume() {
        super.onResume();
        maybeShowModelDownloadDialog();
        App.getInstance().setCurrentActivity(this);
        App.getInstance().updateWebSocketDisconnectHandlerContext();
        if (pendingRescanAfterSettings) {
            pendingRescanAfterSettings = false;
            if (!isFinishing() && !isDestroyed()) {
                startBluetoothSearch();
            }
        }
        // 检查是否需要恢复原WiFi
        if (mNeedRestoreWifi) {
            mNeedRestoreWifi = false;
            Log.d(TAG, "onResume检测到需要恢复原WiFi，开始恢复...");
            restoreOriginalWifiAndReconnect();
        }
        
        // 检查BleConnectionManager是否处于WiFi切换保护期，避免覆盖显示状态
        if (bleConnectionManager != null && bleConnectionManager.isWifiSwitching) {
            Log.d(TAG, "onResume检测到BLE处于WiFi切换保护期，暂不刷新断开状态");
            showBleRestoringState();
            return;
        } else if (tvConnectionStatus != null) {
            if (bleConnectionManager != null) {
                // 使用refreshConnectionState()主动检查真实连接状态
                boolean isConnected = bleConnectionManager.refreshConnectionState();
                refreshConnectionReadinessUi();
                Log.d(TAG, "onResume刷新连接状态: " + (isConnected ? "BLE已连接" : "BLE未连接"));
                
                // 如果BLE断开，尝试自动恢复连接
                if (!isConnected && App.getInstance().getConnectedDevice() != null) {
                    Log.d(TAG, "检测到BLE断开，尝试自动恢复连接");
                    // 不自动恢复，让用户选择
                }
            }
        }

        // 从其他页面返回时更新设备名称显示
        updateDeviceNameFromBluetooth();

        // 重新注册经典蓝牙状态监听，兼容从其他页面返回
        registerClassicBluetoothStatusReceiver();
        scheduleClassicBluetoothStatusSync("onResume");

        // 根据共享识别器实际状态恢复桌面语言切换开关状态
        boolean isDesktopMode = (VoiceWakeForegroundService.sharedRecognizer != null)
                && VoiceWakeForegroundService.sharedRecognizer.switchScheduled;
        if (isDesktopMode) {
            long remainingMs = 0;
            HybridSpeechRecognitionManager recognizer = VoiceWakeForegroundService.sharedRecognizer;
            if (recognizer != null && recognizer.switchScheduled) {
                // Remaining time is switchStartTime minus elapsedRealtime, floored at 0. For
                // example, start 50,000 and now 47,500 gives a 2,500 ms countdown; a start already
                // passed gives 0 and finishes the countdown with the default hint.
                remainingMs = Math.max(0L, recognizer.switchStartTime - SystemClock.elapsedRealtime());
            }
            if (remainingMs > 0) {
                startAzureManualCountdown(remainingMs);
            } else {
                finishAzureManualCountdown("开启后语音识别更准确");
            }
        } else {
            finishAzureManualCountdown("开启后语音识别更准确");
        }

    }

    /**
     * 处理音频数据
     * @param audioData 二进制音频数据
     */
    public void processAudioData(byte[] audioData) {
        Log.d("MainActivity_DEBUG", "processAudioData被调用: isAudioDecodingActive=" + isAudioDecodingActive +
               ", audioData长度=" + (audioData == null ? "null" : audioData.length));

        // Both the decoding flag and a non-null buffer are required; otherwise the data is dropped
        // with only a log line.
        if (!isAudioDecodingActive || audioData == null) {
            Log.d("MainActivity_DEBUG", "processAudioData: 条件不满足，返回");
            return;
        }

        try {
            // 调用App的音频处理方法
            Log.d("MainActivity_DEBUG", "准备调用App.getInstance().processAudioData");
            // Any exception from App's audio handling is logged and swallowed, so one bad buffer
            // does not crash the activity.
            App.getInstance().processAudioData(audioData);

        } catch (Exception e) {
            Log.e(TAG, "处理音频数据失败: " + e.getMessage());
        }
    }

    public void resetPendingWifiApInfo() {
        synchronized (mWifiApInfoDispatchLock) {
            mLastApSsid = null;
            mLastApPassword = null;
            mLastDeliveredApInfoKey = null;
        }
    }

    public void resetWifiApInfoDeliveryKey() {
        synchronized (mWifiApInfoDispatchLock) {
            mLastDeliveredApInfoKey = null;
        }
    }

    public void resetWifiConnectionStateFlags() {
        // Clears only the state flags; per the log, the network binding is left in place.
        synchronized (mWifiConnectionStateLock) {
            mWifiConnectionInProgress = false;
            mConnectingWifiSsid = null;
        }
        Log.d(TAG, "已重置WiFi连接状态标志（不释放网络绑定）");
    }

    public void restoreOriginalWifiAndReconnect() {
        Log.d(TAG, "restoreOriginalWifiAndReconnect被调用");
        mWifiRestoreFailurePromptShown = false;
        // 开启WiFi恢复保护标志
        com.pelverex.ai.service.EnhancedWebSocketManager wsManager = App.getInstance().getEnhancedWebSocketManager();
        if (wsManager != null) {
            // Both the WebSocket manager and the BLE manager are put into their WiFi-switch guard
            // before the network changes, so the disconnect is not treated as a normal loss.
            wsManager.setWifiSwitching(true);
            Log.d(TAG, "已开启WiFi恢复保护标志");
        }

        if (bleConnectionManager != null) {

            bleConnectionManager.startWifiSwitchGuard();

            Log.d(TAG, "已调用enableWifiSwitchProtection");
        } else {
            Log.e(TAG, "bleConnectionManager为空，无法启用WiFi切换保护");
        }

        // 从SharedPreferences读取持久化的WiFi信息（双重保险）
        android.content.SharedPreferences wifiPrefs = getSharedPreferences("wifi_backup_prefs", MODE_PRIVATE);
        // Persisted values win over memory when present, so the original network survives the
        // activity being recreated while the device's WiFi was in use.
        String savedSsid = wifiPrefs.getString("original_ssid", null);
        String savedPassword = wifiPrefs.getString("original_password", null);
        int savedNetworkId = wifiPrefs.getInt("original_network_id", -1);
        
        // 持久化数据存在时覆盖内存变量
        if (savedSsid != null) {
            mOriginalWifiSsid = savedSsid;
        }
        if (savedPassword != null) {
            mOriginalWifiPassword = savedPassword;
        }
        if (savedNetworkId != -1) {
            mOriginalWifiNetworkId = savedNetworkId;
        }
        
        // With no original SSID there is nothing to restore; the flow finishes using whatever
        // internet connectivity currently exists.
        if (mOriginalWifiSsid == null) {
            Log.w(TAG, "没有保存的原WiFi信息，跳过恢复");
            finishWifiRestoreFlow(hasInternetNetwork(), false);
            return;
        }

        Log.d(TAG, "尝试恢复连接WiFi: " + mOriginalWifiSsid + ", networkId=" + mOriginalWifiNetworkId);

        // 先释放设备WiFi绑定，然后再恢复原WiFi
        releaseDeviceWifiNetworkBinding();
        disconnectCurrentWifi();

        // Android 10以下无法直接连回已配置网络时，用保存的密码主动连接
        if (!reconnectToOriginalWifiConfiguredNetwork() && Build.VERSION.SDK_INT < 29) {
            if (mOriginalWifiPassword != null && !mOriginalWifiPassword.isEmpty()) {
                connectToWifi(mOriginalWifiSsid, mOriginalWifiPassword, new OriginalWifiConnectCallback(this), false);
                return;
            }
        }

        Log.d(TAG, "已释放设备WiFi绑定，等待系统恢复原网络");
        waitForOriginalWifiRestored(0);
    }

    /**
     * 发送AI实时语音对话事件指令到设备
     * @param action 操作码（0 或 1）
     */
    public void sendAiRealTimeVoiceDialogEvent(int action) {
        // The write characteristic is the readiness test; without it nothing is built or queued.
        if (App.getInstance().getWriteCharacteristic() == null) {
            Log.w(TAG, "蓝牙未连接，无法发送AI实时语音对话事件");
            return;
        }

        // Only 0 and 1 are accepted; any other value is rejected before a sequence number is used.
        if (action < 0 || action > 1) {
            Log.w(TAG, "无效的操作码: " + action);
            return;
        }

        int seq = getSequenceNumber();
        // 长度固定为12，指令ID为0x0805
        ByteBuffer buffer = ByteBuffer.allocate(12);
        // Little-endian order applies to every putShort, so id 0x0805 is written as bytes 05 08.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 帧头
        buffer.put((byte) 0xA5);
        // 长度字段
        buffer.putShort((short) 7);
        // 指令ID（固定0x0805）
        buffer.putShort((short) 0x0805);
        // 状态
        buffer.put((byte) 0x01);
        // 序列号
        buffer.put((byte) seq);
        // 数据长度（1）
        buffer.putShort((short) 1);
        // 数据（1字节：操作码）
        buffer.put((byte) action);

        // 计算校验和：从索引0到9
        byte[] dataForChecksum = new byte[10];
        byte[] currentArray = buffer.array();
        System.arraycopy(currentArray, 0, dataForChecksum, 0, 10);
        short checksum = CheckSumUtil.calculateChecksum(dataForChecksum);
        // 校验和
        buffer.putShort(checksum);

        byte[] command = buffer.array();
        Log.d("ProtocolHelper", "构建AI实时语音对话事件触发请求包(0x0805), 操作: " + action + ": " + CheckSumUtil.bytesToHex(command));

        String actionDescription = getAiRealTimeVoiceDialogActionName(action);
        BleCommand bleCommand = new BleCommand(
                0x0805,
                "AI实时语音对话事件触发: " + actionDescription,
                command
        );
        // The command is queued rather than written directly, with a label naming the action for
        // logging.
        addCommandToQueue(bleCommand);
    }

}
