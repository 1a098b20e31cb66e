/*
 * Serves as the device-selection home screen: it holds setup back until privacy consent, wires the
 * device tiles and bottom tabs to other screens, and reacts to Bluetooth, microphone and storage
 * permission results. A connection runs from the scan dialog through connectToDevice into the
 * shared BleConnectionManager held by App. detectEquipmentKind then classifies the peer by its
 * GATT service UUIDs and name, sets up a per-kind manager and may navigate away. For audio kinds,
 * a classic Bluetooth wait keeps its state in the pending address/device fields, polls on
 * uiHandler, and may drop BLE before pairing and restore it afterwards. On the first visit, a
 * WebSocket check pages through the server's online list on a worker thread.
 */
package com.pelverex.ai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.push.PushManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCallback;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.DeviceHistoryStore;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.HumidifierGattHandler;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.ScreenEarphoneManager;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.service.UserOnlineServiceHelper;
import com.pelverex.ai.service.VoiceWakeGuard;
import com.pelverex.ai.util.AppUpdateManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.BleScanStatus;
import com.pelverex.ai.util.AppConstants;

import sytafen.retrofit2.MultiCallbackHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * DeviceSelectActivity - 设备选择页面
 * 
 * 功能:
 * 1. 提供各种设备的选择入口
 * 2. 蓝牙和网络连接管理
 * 3. 权限请求和处理
 */
public class DeviceSelectActivity extends BaseActivity {
    private static final String TAG = "DeviceSelectActivity";
    /**
     * Request codes are matched in onRequestPermissionsResult to pick the follow-up, so they must
     * stay distinct; a shared value would send a microphone answer into the Bluetooth branch.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1001;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 1002;
    private static final int REQUEST_STORAGE_PERMISSION = 1003;
    
    // 设备类型常量
    private static final int EQUIPMENT_KIND_URINE_ANALYZER = 5; // 尿液分析检测仪
    /**
     * Kind values are stored app-wide through App.setEquipmentKind. shouldConnectClassicBluetooth,
     * checkClassicBluetoothReadyAndContinue and connectToDevice compare or assign the literals 5,
     * 8 and 9 rather than these constants, so a changed value must be changed in those places too.
     */
    private static final int EQUIPMENT_KIND_EYE_MASSAGER = 6;
    private static final int EQUIPMENT_KIND_AI_EARPHONE = 8;
    private static final int EQUIPMENT_KIND_SCREEN_EARPHONE = 9;

    private static final String EYE_MASSAGER_NAME = "eye massager";

    // 眼镜本体 GATT
    private static final UUID EQUIPMENT_TYPE2_UUID1 = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * detectEquipmentKind is the only reader of these UUIDs and sets one flag per match. Kind 2
     * needs both TYPE2 UUIDs in the same discovered service list, while every other kind needs
     * only its single UUID.
     */
    private static final UUID EQUIPMENT_TYPE2_UUID2 = UUID.fromString("de5bf728-d711-4e47-af26-65e3012a5dc7");
    private static final UUID EQUIPMENT_TYPE1_UUID = UUID.fromString("66666666-6666-6666-6666-666666666666");
    private static final UUID HUMIDIFIER_SERVICE_UUID = UUID.fromString("01000100-0000-2000-8000-009078563412");
    private static final UUID RECORDER_SERVICE_UUID = UUID.fromString("f055200a-2323-4545-6767-8989fffefdfc");
    private static final UUID AI_EARPHONE_SERVICE_UUID = UUID.fromString("0000DF97-0000-1000-8000-00805F9B34FB");
    /**
     * Last detected kind; -1 means unrecognised. detectEquipmentKind overwrites it on every
     * discovery and connectToDevice sets 5 for the Melnovel path. Each time, the value is pushed to
     * App so that other screens read the same kind.
     */
    private int equipment_kind = -1;

    // 蓝牙和扫描相关
    private BluetoothDevice pendingClassicBluetoothDevice;
    /**
     * The guide dialog is reused: showClassicBluetoothGuideDialog passes the current instance to
     * AppUtils and keeps whatever non-null dialog comes back, and
     * dismissClassicBluetoothGuideDialog nulls it.
     */
    private AlertDialog classicBluetoothGuideDialog;
    /**
     * Bound to the main looper, so poll, handoff and timeout runnables touch views and fields on
     * the UI thread. removeCallbacks cancels only the exact instance that was posted, which is why
     * each pending runnable is kept in a field.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the single pending poll. beginClassicBluetoothPolling removes the previous one before
     * posting a new one, so repeated retries never leave two polls queued.
     */
    private Runnable classicBluetoothPollRunnable;
    /**
     * Delay before each classic-connection check, 500 ms; the timeout constant below equals 30
     * such intervals.
     */
    private static final long CLASSIC_BT_CONNECT_POLL_INTERVAL_MS = 500L;
    private static final long CLASSIC_BT_CONNECT_TIMEOUT_MS = 15000L;
    /**
     * True from the moment a classic flow records a pending address until
     * clearClassicBluetoothWaitState runs. onResume, the permission-dialog buttons, retry and
     * pairAfterBleHandoff all check it together with a non-null address before acting, so a late
     * callback after the wait ended does nothing.
     */
    boolean waitingClassicBluetoothResult = false;
    String pendingClassicBluetoothAddress;
    
    // 蓝牙扫描和设备管理
    BleScanner bleScanner;
    /**
     * Scanned devices, index-aligned with deviceStrings as built by applyDeviceDialogList.
     * deviceStrings may instead hold a single placeholder row, which is why item clicks
     * bounds-check against this list and not against the adapter.
     */
    final List<BluetoothDevice> foundDevices = new ArrayList<>();
    private AlertDialog deviceDialog;
    /**
     * The adapter is built over deviceStrings itself, so applyDeviceDialogList edits that list in
     * place and then calls notifyDataSetChanged; assigning a new list object to the field would
     * leave the adapter showing the old rows.
     */
    private ArrayAdapter<String> deviceAdapter;
    private final List<String> deviceStrings = new ArrayList<>();
    // 配对前断开 BLE 的标记及设备，配对结束后用于恢复 BLE
    private boolean pairingBleHandoff = false;
    /**
     * Device whose BLE link was dropped to allow classic pairing. Together with pairingBleHandoff
     * it tells restoreBleAfterHandoff and onDestroy what to reconnect, and both clear it after
     * use.
     */
    private BluetoothDevice bleHandoffDevice = null;
    // 正在主动恢复 BLE
    boolean reconnectingBleAfterHandoff = false;
    /**
     * Start time of the current classic wait in epoch milliseconds. It is 0 when no wait is active
     * and is restamped on every retry, pairing step or resume, so each new attempt gets a fresh
     * window.
     */
    long classicBluetoothWaitStartMs = 0L;

    /**
     * Only one listener from this screen stays registered on the shared BleConnectionManager:
     * connectToDevice removes the old one before adding a new one, and onDestroy removes the last
     * one.
     */
    private BleCallback bleConnectionCallback;

    // 睡眼仪入口等待蓝牙权限授予后再扫描
    private boolean pendingEyeMassagerBleScan = false;


    // 手势检测
    private GestureDetector gestureDetector;

    // 历史与最近使用（持久化）
    DeviceHistoryStore historyStore;

    /**
     * Permission-style prompt for classic Bluetooth. At most one is shown, because
     * showClassicBluetoothPermissionDialog dismisses any earlier one before building a new one.
     */
    private AlertDialog classicBluetoothPermissionDialog;

    // 睡眼仪控制通道扫描超时任务
    private Runnable eyeMassagerScanTimeoutRunnable;

    /**
     * Created lazily by checkAppUpdate and released in onDestroy.
     */
    private AppUpdateManager updateManager;

    // 麦克风权限请求标记
    private boolean isRequestingMicForConnect = false;
    // 睡眼仪控制连接重试标记（防止无限递归）
    boolean isEyeMassagerControlScanRetrying = false;

    /**
     * Called only from onPrivacyAgreedSetup, so the button has no listener until consent has been
     * given.
     */
    private void setupConnectDeviceButton() {
        ImageButton connectDeviceButton = findViewById(R.id.btn_connect_device);
        connectDeviceButton.setOnClickListener(this::onConnectDeviceClick);
    }

    /**
     * Three gates in order: login, privacy consent, then microphone permission. A missing login
     * shows a dialog and stops. Missing consent shows the consent dialog: its accept action
     * resumes at the microphone step, and its decline action only shows a toast.
     */
    void onConnectDeviceClick(View view) {
        if (!isUserLoggedIn()) {
            showLoginRequiredDialog();
            return;
        }
        if (!App.getInstance().isPrivacyPolicyAgreed()) {
            App.getInstance().showPrivacyConsentDialog(this,
                    new Runnable() { @Override public void run() { onConnectDeviceAgreed(); }},
                    new Runnable() { @Override public void run() { showPrivacyRequiredToast(); }});
            return;
        }
        checkAndRequestMicrophoneForConnect();
    }

    /**
     * Cancel passes a null action, so dismissing the dialog leaves the user on this screen.
     */
    private void showLoginRequiredDialog() {
        AppUtils.showConfirmDialog(this,
                "提示",
                "请先登录",
                "登录",
                new Runnable() {
                    @Override
                    public void run() {
                        openLoginPage();
                    }
                },
                "取消",
                null);
    }


    /**
     * The open_scan=true extra separates this entry from the glasses tile with no selected device,
     * which starts the same screen without the extra.
     */
    void openConnectDeviceActivity() {
        Intent intent = new Intent(this, ConnectDeviceActivity.class);
        intent.putExtra("open_scan", true); // 标记需要自动打开扫描页面
        startActivity(intent);
    }
    
    /** 隐私同意后：继续原来的连接设备流程 */
    private void onConnectDeviceAgreed() {
        // Called from the consent dialog's accept action; it rejoins the connect flow at the
        // microphone gate.
        checkAndRequestMicrophoneForConnect();
    }

    /**
     * Both branches end on the connect screen. Without RECORD_AUDIO the rationale dialog shows:
     * its allow path opens the screen through the permission result, and its deny path opens it
     * directly. With the permission already granted, the screen opens at once.
     */
    void checkAndRequestMicrophoneForConnect() {
        if (paying.PermissionChecker.check(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 显示权限说明对话框
            showMicrophoneRationaleDialog();
        } else {
            // 有权限，直接打开连接设备页面
            openConnectDeviceActivity();
        }
    }

    /**
     * Same gate as the connect variant, but a granted permission re-evaluates voice wake instead
     * of navigating. A missing permission shows the shared rationale dialog, whose deny path still
     * opens the connect screen.
     */
    private void checkAndRequestMicrophonePermission() {
        if (paying.PermissionChecker.check(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showMicrophoneRationaleDialog();
        } else {
            initializeSpeechRecognitionService();
        }
    }

    /**
     * 检查存储权限
     */
    private void checkAndRequestStoragePermission() {
        // On API 30 and up, all-files access is a settings toggle rather than a runtime
        // permission. The app opens the per-package settings page and falls back to the general
        // list if that intent fails, and this branch gets no result callback. Below API 30 the
        // legacy read/write pair is requested, and the answer arrives with
        // REQUEST_STORAGE_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return;
            }
            try {
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
            }
        } else {
            if (paying.PermissionChecker.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            AppUtils.showPermissionRationale(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION, null);
        }
    }

    /**
     * Exceptions are caught and logged, so a failing voice-wake evaluation never propagates into
     * the permission callback or the microphone check that invoked it.
     */
    private void initializeSpeechRecognitionService() {
        try {
            VoiceWakeGuard.getInstance().evaluateAndApply();
            Log.d(TAG, "语音前台服务初始化成功（通过VoiceWakeGuard）");
        } catch (Exception e) {
            Log.e(TAG, "语音前台服务初始化失败", e);
        }
    }

    /**
     * Every tile is looked up by id and wired with a method reference. A view id missing from the
     * layout makes findViewById return null and throws here, which aborts the rest of
     * onPrivacyAgreedSetup.
     */
    private void setupImageButtons() {
        // AI眼镜图片按钮
        findViewById(R.id.btn_ai_glasses).setOnClickListener(this::onGlassesClick);

        // AI功能图片按钮
        findViewById(R.id.btn_ai_feature).setOnClickListener(this::onAiFeatureClick);

        // AI耳机图片按钮
        findViewById(R.id.btn_ai_earphone).setOnClickListener(this::onEarphoneClick);

        // 戒指功能图片按钮
        findViewById(R.id.btn_ring_feature).setOnClickListener(this::onRingFeatureClick);

        // 血压仪图片按钮
        findViewById(R.id.btn_blood_pressure).setOnClickListener(this::onBloodPressureClick);

        // 录音机图片按钮
        findViewById(R.id.btn_recorder).setOnClickListener(this::onRecorderClick);

        // 护眼仪图片按钮
        findViewById(R.id.btn_eye_massager).setOnClickListener(this::onEyeMassagerClick);

        // 未开发功能按钮
        findViewById(R.id.btn_ai_future).setOnClickListener(this::onUnderDevelopmentClick);

        // 引导图片按钮
        findViewById(R.id.btn_glasses_guide).setOnClickListener(this::onGuideClick);

        // 水桶图片按钮
        findViewById(R.id.btn_preview_humidifier).setOnClickListener(this::onBucketClick);

        // 健康检测仪图片按钮
        findViewById(R.id.btn_health_detector).setOnClickListener(this::onHealthDetectorClick);
    }


    /**
     * The listener is installed before check(R.id.tab1), so the initial check also reaches
     * onNavigationTabChanged, where tab1 is the stay-here branch. Checking any other tab at this
     * point would navigate away during setup.
     */
    private void setupNavigationBar() {
        RadioGroup navigationGroup = findViewById(R.id.navigation);
        navigationGroup.setOnCheckedChangeListener(this::onNavigationTabChanged);
        navigationGroup.check(R.id.tab1);
        
        // 应用弹窗主题
        AppUtils.applyDialogTheme(this);
    }

    /**
     * Order matters here. The layout must be set before applyFoldableBackground reads the content
     * root's first child, and the history store exists before consent resolves. Buttons, the
     * update check and push setup run only once consent is agreed, either immediately or from the
     * dialog; declining closes the whole task. The gesture detector is created either way, so
     * dispatchTouchEvent always has it after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);

        applyFoldableBackground();

        // 设置当前活动
        App.getInstance().setCurrentActivity(this);


        // 初始化历史存储
        historyStore = new DeviceHistoryStore(this);

        if (!App.getInstance().isPrivacyPolicyAgreed()) {
            App.getInstance().showPrivacyConsentDialog(this,
                    new Runnable() { @Override public void run() { onPrivacyAgreedSetup(); }},
                    new Runnable() { @Override public void run() { showPrivacyDeclinedAndExit(); }});
        } else {
            onPrivacyAgreedSetup();
        }

        // 输出全局消息监听器初始化状态
        Log.d(TAG, "全局消息监听器初始化状态: " + App.getInstance().isGlobalMessageListenerInitialized());

        // 设置手势检测器
        gestureDetector = new GestureDetector(this, new MultiGestureListener(this, 0));

    }

    /**
     * Pairs with the setCurrentActivity calls in onCreate and onResume, so App refers to this
     * screen only while it is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 清除当前活动引用
        App.getInstance().clearCurrentActivity();
    }

    /**
     * Resume steps run in priority order. A pending image result hands off to the recognition
     * screen and returns before anything else. Otherwise a scan deferred for Bluetooth settings
     * restarts, a pending classic wait is rechecked, and the WebSocket check runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // 设置当前活动
        App.getInstance().setCurrentActivity(this);
        
        // 检查是否有待处理的图像识别结果
        String[] pendingResult = App.getInstance().consumePendingImageRecognitionResult();
        // Array slots are 0 for the image path, 1 for the name and 2 for an optional custom
        // prompt; both of the first two must be non-null for the jump.
        if (pendingResult != null && pendingResult[0] != null && pendingResult[1] != null) {
            Log.d(TAG, "检测到待处理图像识别结果，自动跳转: " + pendingResult[0]);

            // 直接跳转到图像识别结果页面并开始识别
            Intent intent = new Intent(DeviceSelectActivity.this, ImageRecognitionActivity.class);
            intent.putExtra("image_path", pendingResult[0]);
            intent.putExtra("image_name", pendingResult[1]);
            String customPrompt = pendingResult[2];
            if (customPrompt != null) {
                intent.putExtra("custom_prompt", customPrompt);
            }
            intent.putExtra("AUTO_START_RECOGNITION", true);
            startActivity(intent);
            return; // 跳转后不再执行后续逻辑
        }
        
        // Set just before the system Bluetooth or location settings open. Coming back here runs
        // the search again, which repeats the permission and adapter checks rather than trusting
        // the earlier ones.
        if (pendingRescanAfterSettings) {
            pendingRescanAfterSettings = false;
            if (!isFinishing() && !isDestroyed()) {
                startBluetoothSearch();
            }
        }
        // Returning mid-wait, for example from system Bluetooth settings: the state is checked
        // once right away, and if it is not ready, the wait window restarts and polling resumes.
        if (waitingClassicBluetoothResult) {
            if (!checkClassicBluetoothReadyAndContinue()) {
                classicBluetoothWaitStartMs = System.currentTimeMillis();
                beginClassicBluetoothPolling();
            }
        }
        
        // 检查WebSocket连接状态
        checkWebSocketConnection();

    }

    /**
     * 跳转到加湿器控制界面
     */
    void navigateToBucketActivity() {
        // Hands off to the humidifier screen and finishes this one. It is called through
        // runOnUiThread from detectEquipmentKind after the humidifier manager is set up.
        Log.d(TAG, "检测到设备类型3（加湿器），跳转到BucketActivity");
        Intent intent = new Intent(this, BucketActivity.class);
        intent.putExtra("DEVICE_TYPE", "humidifier");
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }


    /**
     * 跳转到主界面
     */
    private void navigateToMainActivity(String deviceType) {
        // Stores the type both in the intent and in App before finishing, so screens that read
        // either source see the same value.
        Intent intent = new Intent(DeviceSelectActivity.this, MainActivity.class);
        intent.putExtra("DEVICE_TYPE", deviceType);
        ((App) getApplication()).setDeviceType(deviceType);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * 跳转到空白界面1（设备类型1）
     */
    void navigateToBlankActivity1() {
        // Kind 1 reuses MainActivity with DEVICE_TYPE type1; unlike navigateToMainActivity, it
        // does not write the type into App.
        Log.d(TAG, "检测到设备类型1，跳转到空白界面1");
        Intent intent = new Intent(DeviceSelectActivity.this, MainActivity.class);
        intent.putExtra("DEVICE_TYPE", "type1");
        startActivity(intent);
        overridePendingTransition(0, 0); // 禁用过渡动画
        finish();
    }


    /**
     * 跳转到睡眼仪界面（设备类型6）
     */
    private void navigateToEyeMassagerActivity() {
        Log.d(TAG, "检测到设备类型6（睡眼仪），跳转到EyeMassagerActivity");
        Intent intent = new Intent(this, EyeMassagerActivity.class);
        intent.putExtra("DEVICE_TYPE", "eye_massager");
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * 跳转到相册界面
     */
    private void navigateToAlbumActivity() {
        Intent intent = new Intent(DeviceSelectActivity.this, AlbumActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // 禁用过渡动画
        finish();
    }

    /**
     * 跳转到AI商店界面
     */
    private void navigateToAIShopActivity() {
        Intent intent = new Intent(DeviceSelectActivity.this, AIShopActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // 禁用过渡动画
        finish();
    }
    
    /**
     * 跳转到设备界面
     */
    private void navigateToDeviceActivity() {
        // Tab navigations start the target, disable the transition animation and finish this
        // screen. The bottom bar therefore swaps screens instead of stacking them, and coming back
        // to tab1 means launching this activity again.
        Intent intent = new Intent(DeviceSelectActivity.this, DeviceActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // 禁用过渡动画
        finish();
    }
    
    /**
     * 跳转到朋友圈界面
     */
    private void navigateToMomentActivity() {
        Intent intent = new Intent(DeviceSelectActivity.this, MomentActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // 禁用过渡动画
        finish();
    }
    
    /**
     * 跳转到我的界面
     */
    private void navigateToMineActivity() {
        Intent intent = new Intent(DeviceSelectActivity.this, MineActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // 禁用过渡动画
        finish();
    }

    /**
     * 跳转到AI录音笔界面
     */
    void navigateToRecorderActivity() {
        // Unlike most navigations here, the recorder and health screens keep this activity on the
        // back stack.
        Log.d(TAG, "检测到设备类型4（录音笔），跳转到RecorderActivity");
        Intent intent = new Intent(DeviceSelectActivity.this, RecorderActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转到AI体检智诊仪界面
     */
    void navigateToUrineAnalyzerActivity() {
        Log.d(TAG, "跳转到AI体检智诊仪界面");
        Intent intent = new Intent(DeviceSelectActivity.this, HealthDetectorActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转到带屏耳机界面
     */
    private void navigateToScreenEarphone() {
        // Finishes this screen. It is reached right after classic audio becomes ready, or when the
        // classic step is skipped because there is no address or classic manager.
        startActivity(new Intent(this, ScreenEarphoneActivity.class));
        finish();
    }

    /**
     * 检查用户是否已经登录
     * @return 是否已登录
     */
    private boolean isUserLoggedIn() {
        // Login is inferred purely from a non-empty saved element id in the app's private
        // preferences; no server call happens here.
        SharedPreferences preferences = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        String elementId = preferences.getString(AppConstants.savedElementIdKey, "");
        return elementId != null && !elementId.isEmpty();
    }
    
    /**
     * 处理未开发功能按钮点击
     */
    void onUnderDevelopmentClick(View view) {
        Toast.makeText(this, "功能未开发", Toast.LENGTH_SHORT).show();
    }


    /**
     * 处理Tab切换
     */
    private void onNavigationTabChanged(RadioGroup group, int checkedId) {
        // tab1 is this screen, so selecting it does nothing; every other tab finishes this
        // activity.
        if (checkedId == R.id.tab1) {
            // 保持在当前页面
        } else if (checkedId == R.id.tab2) {
            // 设备
            navigateToDeviceActivity();
        } else if (checkedId == R.id.tab3) {
            // AI商店
            navigateToAIShopActivity();
        } else if (checkedId == R.id.tab4) {
            // 朋友圈
            navigateToMomentActivity();
        } else if (checkedId == R.id.tab5) {
            // 我的
            navigateToMineActivity();
        }
    }
    
    /**
     * 判断是否需要连接经典蓝牙（音频连接）
     * @param device 蓝牙设备
     * @return 是否需要连接经典蓝牙
     */
    private boolean shouldConnectClassicBluetooth(BluetoothDevice device) {
        // Classic audio is wanted for kinds 1, 2, 8 and 9, read from App rather than from this
        // screen's field. Any other kind falls back to a case-insensitive name check. Example:
        // kind -1 with a name containing "echo" still returns true, while a name unreadable
        // without BLUETOOTH_CONNECT becomes the placeholder and returns false.
        int equipmentKind = App.getInstance().getEquipmentKind();
        if (equipmentKind == 1 || equipmentKind == 2) {
            return true;
        }
        // AI耳机/带屏耳机
        if (equipmentKind == 8 || equipmentKind == 9) {
            return true;
        }
        // 根据设备名称判断
        String deviceName = safeDeviceName(device).toLowerCase();
        return deviceName.contains("echo") || deviceName.contains("zh");
    }

    // ==================== Melnovel 设备连接 ====================

    /**
     * 显示 Melnovel 扫描中 Toast
     */
    void showMelnovelSearchingToast() {
        Toast.makeText(this, "正在通过Yasee SDK搜索并连接设备...", Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示 Melnovel 连接超时 Toast
     */
    void showMelnovelTimeoutToast() {
        Toast.makeText(this, "连接超时，请确保设备已开启并在附近", Toast.LENGTH_LONG).show();
    }

    /**
     * 超时检查：仍未连接则提示并停止扫描
     * @param urineAnalyzerManager 当前设备对象
     */
    void ensureMelnovelConnected(UrineAnalyzerManager urineAnalyzerManager) {
        // Runs 10 s after startScan. It only reports and stops the scan, without retrying; if the
        // device is connected by then, nothing happens.
        if (!urineAnalyzerManager.isConnected()) {
            runOnUiThread(this::showMelnovelTimeoutToast);
            urineAnalyzerManager.stopScan();

        }
    }
    
    /**
     * 执行Yasee连接的具体设置
     * @param equipmentName 设备名称
     * @param urineAnalyzerManager 当前设备对象
     */
    private void runMelnovelConnectSetup(String equipmentName, UrineAnalyzerManager urineAnalyzerManager) {

        // 在连接Yasee设备前，取消系统蓝牙扫描（避免冲突）
        BluetoothManager btMgr = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Any ongoing classic discovery is cancelled before the SDK scan starts, so the two do not
        // run at the same time on the adapter.
        BluetoothAdapter adapter = btMgr.getAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        App.getInstance().updateBleConfigDeviceName(equipmentName);

        // 刷新SDK的Context
        try {
            // The SDK context is refreshed with the application context before startScan. A
            // failure here is only logged, and scanning still starts.
            Melnovel.getSingle().setContext(getApplicationContext());
        } catch (Exception e) {
            android.util.Log.e(TAG, "刷新Yasee SDK Context失败: " + e.getMessage());
        }
        urineAnalyzerManager.startScan();


        // Handler() without an explicit looper binds to the calling thread's looper. In the shown
        // call chain that is the main thread, so the timeout check lands there.
        new Handler().postDelayed(() -> ensureMelnovelConnected(urineAnalyzerManager), 10000); // 10秒超时
    }

    /**
     * Prefers the live connected device and falls back to the selected one. A non-null result
     * therefore does not mean a link is up; checkBluetoothConnection adds that check.
     */
    private BluetoothDevice getCurrentDevice() {
        // 首先获取当前已连接设备
        BluetoothDevice deviceFromManager = App.getInstance().getConnectedDevice();
        if (deviceFromManager != null) {
            return deviceFromManager;
        }
        
        // 如果没有，再获取已选择的设备
        return App.getInstance().getSelectedBluetoothDevice();
    }
    /**
     * True only when some device is known and the shared BLE manager reports connected. The known
     * device is not compared with the manager's peer.
     */
    private boolean checkBluetoothConnection() {
        BluetoothDevice currentDevice = getCurrentDevice();
        if (currentDevice == null) {
            Log.e(TAG, "蓝牙设备未连接");
            return false;
        }

        // 获取蓝牙连接管理器
        BleConnectionManager bluetoothConnectionManager = App.getInstance().getBleConnectionManager();
        if (bluetoothConnectionManager != null && bluetoothConnectionManager.isConnected()) {
            Log.d(TAG, "蓝牙连接状态正常，设备: " + safeDeviceName(currentDevice));
            return true;
        } else {
            Log.e(TAG, "BLE连接管理器不可用或未连接");
            return false;
        }
    }

    /**
     * A non-null gatt on a manager that is not connected is left over from an abnormal disconnect.
     * Shutting it down and releasing it lets the peer be found by the new scan. Auto-reconnect is
     * re-enabled afterwards and the cached write characteristic is dropped because it belonged to
     * the released GATT. A live connection is left alone.
     */
    private void releaseStaleBleConnectionBeforeScan() {
        BleConnectionManager manager = App.getInstance().getBleConnectionManager();
        if (manager == null || manager.gatt == null) {
            return;
        }
        // gatt非空但未处于已连接：说明是上次异常断开残留。
        if (!manager.isConnected()) {
            Log.d(TAG, "扫描前释放残留 GATT（gatt非空但未连接，设备关机后常见）");
            manager.shutdown();
            manager.release();
            // 释放后重新启用自动重连
            manager.autoReconnect = true;
            Log.d("BLEConnectionManager", "自动重连已" + (manager.autoReconnect ? "启用" : "禁用"));
            // 清除旧的写入特征值缓存，避免使用已失效的特征值导致写入失败
            App.getInstance().setWriteCharacteristic(null);
        }
    }

    /**
     * Runs on every resume but acts only until the first check completes. On the first run, if the
     * manager exists and is neither connected nor connecting, it connects and verifies 2 s later
     * on a worker thread, which then sets the completed flag; otherwise the flag is set at once.
     * Later runs only make sure the online service is running.
     */
    private void checkWebSocketConnection() {
        App app = App.getInstance();
        
        // 确保UserOnline服务已启动
        app.ensureUserOnlineServiceRunning();
        
        // 检查WebSocket连接状态
        if (!app.isWebSocketFirstCheckCompleted()) {
            // 第一次进入设备选择页面，尝试连接WebSocket
            Log.d(TAG, "第一次进入设备选择页面，尝试连接WebSocket");
        
            EnhancedWebSocketManager enhancedWebSocketManager = App.getInstance().getEnhancedWebSocketManager();
            if (enhancedWebSocketManager != null) {
                boolean isConnected = enhancedWebSocketManager.connected.get();
                boolean isConnecting = enhancedWebSocketManager.connecting.get();
                
                if (!isConnected && !isConnecting) {
                    Log.d(TAG, "首次尝试连接WebSocket");
                    enhancedWebSocketManager.connect();
                    
                    // 延迟检查连接状态
                    new Handler(Looper.getMainLooper()).postDelayed(() -> checkUserOnlineAsync(app), 2000);
                } else {
                    // 已经连接或正在连接，标记为已检查
                    app.setWebSocketFirstCheckCompleted(true);
            
                }
            } else {
                // 管理器未初始化，标记为已检查
                app.setWebSocketFirstCheckCompleted(true);
            }
            return;
        }
        
        // 非第一次进入，不显示提醒弹窗
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Log.d("WebSocketConnectionCheckDialog", "WebSocket连接检查弹窗已禁用，不显示");
    }

    /**
     * 首次WebSocket检查结果处理，标记首次检查已完成
     */
    private static void onFirstWebSocketCheckResult(boolean online, App app) {
        // Completion is marked whether or not the user was found online, so the first-visit check
        // never repeats; the result affects only logging.
        if (online) {
            Log.d(TAG, "首次连接WebSocket成功");
        } else {
            Log.w(TAG, "首次连接WebSocket失败或仍在连接中");
        }
        app.setWebSocketFirstCheckCompleted(true);
    }

    /**
     * 检查用户是否在线（先看本地连接，再用服务器在线列表分页验证），完成后回到主线程处理结果
     */
    void checkUserOnlineStatus(App app) {
        // The shared helper is created lazily under a class lock, so two threads cannot both
        // create an instance.
        UserOnlineServiceHelper helper;
        synchronized (UserOnlineServiceHelper.class) {
            if (UserOnlineServiceHelper.instance == null) {
                UserOnlineServiceHelper.instance = new UserOnlineServiceHelper();
            }
            helper = UserOnlineServiceHelper.instance;
        }
        boolean online = false;
        if (helper != null) {
            EnhancedWebSocketManager enhancedWebSocketManager = App.getInstance().getEnhancedWebSocketManager();
            boolean localConnected = enhancedWebSocketManager != null && enhancedWebSocketManager.connected.get();
            boolean serverVerified;
            // The server lookup runs only when the local socket is connected; otherwise the result
            // is offline without any network call.
            if (!localConnected) {
                Log.d("UserOnlineServiceHelper", "本地WebSocket连接状态: 未连接");
                serverVerified = false;
            } else {
                EnhancedWebSocketManager currentManager = App.getInstance().getEnhancedWebSocketManager();
                String deviceToken;
                // The token comes from the live manager when there is one, otherwise from App. A
                // null or empty token skips the lookup and counts as offline.
                if (currentManager != null) {
                    deviceToken = currentManager.deviceToken;
                } else {
                    deviceToken = App.getInstance().getDeviceToken();
                }
                if (deviceToken != null && !deviceToken.isEmpty()) {
                    Log.d("UserOnlineServiceHelper",
                            "开始检查用户在线状态，当前deviceToken: " + maskToken(deviceToken));
                    serverVerified = false;
                    boolean found = false;
                    boolean queryFailed = false;
                    boolean hasMore = true;
                    // Pages of up to 50 users are fetched until the current token is found, a page
                    // is empty, a page holds fewer than 50 entries, or a request throws. Example:
                    // page 1 has 50 users with no match, then page 2 has 12 with no match, so the
                    // loop ends after page 2 with serverVerified false.
                    int page = 1;
                    // 分页查询在线用户列表，防止漏掉在线用户
                    while (hasMore) {
                        try {
                            List<?> onlineUsers = HexUtil.getOnlineUsers(page, deviceToken);
                            if (onlineUsers.isEmpty()) {
                                Log.w("UserOnlineServiceHelper", "第" + page + "页在线用户列表为空");
                                break;
                            }
                            Log.d("UserOnlineServiceHelper",
                                    "第" + page + "页获取到" + onlineUsers.size() + "个在线用户");
                            StringBuilder tokens = new StringBuilder();
                            Map<?, ?> currentUser = null;
                            // The scan stops at the first matching token; tokens collects masked
                            // values only for the log. A null online field on the match counts as
                            // offline.
                            for (Object item : onlineUsers) {
                                Map<?, ?> user = (Map<?, ?>) item;
                                String userToken = (String) user.get("deviceToken");
                                tokens.append(maskToken(userToken));
                                tokens.append(", ");
                                if (deviceToken.equals(userToken)) {
                                    currentUser = user;
                                    break;
                                }
                            }
                            if (currentUser != null) {
                                Boolean userOnline = (Boolean) currentUser.get("online");
                                serverVerified = userOnline != null && userOnline;
                                Log.d("UserOnlineServiceHelper",
                                        "在服务器在线列表中找到当前用户 (page=" + page + "), online状态: " + serverVerified);
                                found = true;
                                break;
                            }
                            Log.d("UserOnlineServiceHelper",
                                    "第" + page + "页所有在线用户的deviceToken: " + tokens.toString());
                            // A full page of exactly 50 may have a successor, so the next page is
                            // requested; a shorter page is treated as the last one.
                            if (onlineUsers.size() < 50) {
                                hasMore = false;
                            } else {
                                page++;
                            }
                        } catch (Exception e) {
                            Log.e("UserOnlineServiceHelper", "查询在线用户列表失败: " + e.getMessage());
                            queryFailed = true;
                            break;
                        }
                    }
                    if (!found && !queryFailed) {
                        Log.w("UserOnlineServiceHelper",
                                "在服务器在线列表中未找到当前用户 (deviceToken: " + maskToken(deviceToken) + ")");
                    }
                    Log.d("UserOnlineServiceHelper",
                            "本地连接: " + localConnected + ", 服务器验证: " + serverVerified);
                } else {
                    Log.w("UserOnlineServiceHelper", "无法获取deviceToken，无法验证连接状态");
                    serverVerified = false;
                }
            }
            if (serverVerified) {
                online = true;
            }
        }
        // Copied to a final local for the lambda, then handled on the UI thread.
        final boolean result = online;
        runOnUiThread(() -> onFirstWebSocketCheckResult(result, app));
    }

    /** 日志中只保留令牌前几位 */
    private static String maskToken(String token) {
        // Keeps the first four characters: "abcdef12" logs as "abcd****". Null, or four characters
        // or fewer, logs as "****" only, so short tokens never appear even in part.
        if (token == null || token.length() <= 4) {
            return "****";
        }
        return token.substring(0, 4) + "****";
    }

    /**
     * 耗时操作改为在子线程执行，完成后回到主线程更新UI
     */
    void checkUserOnlineAsync(App app) {
        // The network paging runs on a new plain thread so the UI thread never waits on it; each
        // call starts its own thread.
        new Thread(() -> checkUserOnlineStatus(app)).start();
    }
    
    /**
     * 取消WebSocket重连
     */
    private void cancelWebSocketRetry() {
        Log.d(TAG, "用户取消WebSocket重连");
        Toast.makeText(this, "已取消连接，部分功能可能受限", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 执行WebSocket重连操作
     */
    private void retryWebSocketConnection() {
        // Only triggers connect. It does not wait for or report the outcome beyond the toast.
        Log.d(TAG, "执行WebSocket重连操作");
        EnhancedWebSocketManager enhancedWebSocketManager = App.getInstance().getEnhancedWebSocketManager();
        if (enhancedWebSocketManager != null) {
            // 触发重连
            enhancedWebSocketManager.connect();
            Toast.makeText(this, "正在尝试重新连接...", Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "增强版WebSocket管理器未初始化");
            Toast.makeText(this, "连接服务未就绪，请重启应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开登录页面
     */
    void openLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Routing order: a name containing the marker tested first goes to the Melnovel SDK path with
     * kind 5 and never touches the BLE manager. Other devices are stored in App, as the control
     * device when the name matches the eye-massager fragments and otherwise as the selected
     * device, so an eye-massager connection keeps the displayed device. Then the single listener
     * is swapped and the shared manager connects.
     */
    void connectToDevice(BluetoothDevice device) {
        Log.d(TAG, "正在连接设备: " + safeDeviceAddress(device));

        // 检测是否为Y911设备
        String deviceName = safeDeviceName(device).toUpperCase();
        if (deviceName.contains("Y911")) {
            Log.d(TAG, "检测到Y911尿液分析仪设备，使用Yasee SDK连接");
            equipment_kind = 5; // 设置设备类型
            App.getInstance().setEquipmentKind(equipment_kind);
            connectToMelnovelDevice(device);
            return;
        }

        // 睡眼仪控制设备保存到 controlBluetoothDevice，不覆盖已选择的展示设备
        if (isLikelyEyeMassagerControlDevice(device)) {
            App.getInstance().setControlBluetoothDevice(device);
        } else {
            App.getInstance().setSelectedBluetoothDevice(device);
        }

        // 获取BLE连接管理器
        BleConnectionManager bluetoothConnectionManager = App.getInstance().getBleConnectionManager();
        
        // 移除旧的监听器，避免重复连接
        if (bleConnectionCallback != null) {
            bluetoothConnectionManager.removeListener(bleConnectionCallback);
        }
        
        // 创建新的监听器并保存引用（用于后续移除）
        bleConnectionCallback = new DeviceSelectCallback(device, this, bluetoothConnectionManager);
        bluetoothConnectionManager.addListener(bleConnectionCallback);
        
        // 使用BLE连接管理器连接设备
        bluetoothConnectionManager.connect(device);
    }
    
    /**
     * 连接Yasee设备（包括Y911尿液分析仪）
     * 通过Yasee SDK进行蓝牙数据交互
     */
    @SuppressLint("MissingPermission")
    private void connectToMelnovelDevice(BluetoothDevice device) {
        // Reuse order for the app-wide SDK manager: if it is already connected, it goes straight
        // to the detector screen. If it remembers a lastDevice, it reconnects with auto-reconnect
        // enabled. Any other existing instance is disconnected and reused for a fresh scan; with
        // none, a new one is created and stored in App. Only the last two paths reach the delayed
        // scan setup.
        Log.d(TAG, "开始连接Yasee设备: " + device.getName() + " - " + device.getAddress());
        
        // 保存选中的设备到App
        App.getInstance().setSelectedBluetoothDevice(device);
        
        // 获取设备标识符（MAC地址）用于绑定
        String macAddress = device.getAddress();
        // getName may be null, so an empty name is passed to the config update and the callbacks.
        String deviceName = device.getName() != null ? device.getName() : "";
        
        // 检查Yasee管理器是否已存在（从App获取复用）
        UrineAnalyzerManager urineAnalyzerManager = App.getInstance().getUrineAnalyzerManager();
        if (urineAnalyzerManager != null) {
            // 设备已连接，直接进入检测页
            if (urineAnalyzerManager.isConnected()) {
                Log.d(TAG, "Yasee设备已绑定且已连接，直接进入检测页");
                navigateToUrineAnalyzerActivity();
                return;
            }
            
            // 设备已绑定但断开，尝试重连
            if (urineAnalyzerManager.lastDevice != null) {
                Log.d(TAG, "Yasee设备已绑定但已断开，尝试重连...");
                Toast.makeText(this, "AI体检智诊仪重连中...", Toast.LENGTH_SHORT).show();
                urineAnalyzerManager.enableAutoReconnect();
                
                urineAnalyzerManager.setCallback(new TtsDeviceSession(this, deviceName, 4));
                urineAnalyzerManager.reconnect();
                return;
            }
            
            // 设备未绑定但存在实例，断开旧连接
            Log.d(TAG, "复用现有 UrineAnalyzerManager，断开旧连接后重新扫描");
            urineAnalyzerManager.disconnect();
        } else {
            // Yasee未初始化，创建新实例
            urineAnalyzerManager = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(urineAnalyzerManager);
        }
        App.getInstance().updateBleConfigDeviceName(deviceName);
        // 设置设备绑定流程回调
        urineAnalyzerManager.setCallback(new DeviceConnectHandler(
                this, macAddress, urineAnalyzerManager, deviceName, 3));

        runOnUiThread(this::showMelnovelSearchingToast);
        

        final UrineAnalyzerManager manager = urineAnalyzerManager;
        // Scan setup runs 800 ms later, after the disconnect call above has been issued; the
        // handler uses the calling thread's looper.
        new Handler().postDelayed(() -> runMelnovelConnectSetup(deviceName, manager), 800);
    }

    /**
     * Teardown order: stop scanning, unregister this screen's listener, restore a BLE link dropped
     * for pairing, cancel any classic wait with its dialogs and poll, release the update manager,
     * then clear App's reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // 停止扫描
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        
        // 移除蓝牙监听器，避免内存泄漏
        if (bleConnectionCallback != null) {
            App.getInstance().getBleConnectionManager().removeListener(bleConnectionCallback);
            bleConnectionCallback = null;
        }
        
        // 配对前已断开 BLE 时，页面销毁前恢复连接
        BleConnectionManager bleHandoffMgr = App.getInstance().getBleConnectionManager();
        // If the screen is destroyed mid-handoff, the dropped BLE link is reconnected here
        // directly. Without this, BLE would stay down, because restoreBleAfterHandoff runs only
        // when a classic wait finishes or is skipped.
        if (pairingBleHandoff && bleHandoffDevice != null && bleHandoffMgr != null) {
            Log.d(TAG, "2b: 页面销毁，恢复 BLE 连接");
            pairingBleHandoff = false;
            bleHandoffMgr.connect(bleHandoffDevice);
            bleHandoffDevice = null;
        }
        clearClassicBluetoothWaitState(true);
        // 释放更新管理器资源
        if (updateManager != null) {
            updateManager.release();
        }
        
        // 清除当前活动引用
        App.getInstance().clearCurrentActivity();
    }
    
    /**
     * 检查应用更新
     */
    private void checkAppUpdate() {
        // The manager is created once and reused; each call restarts its automatic check.
        if (updateManager == null) {
            updateManager = new AppUpdateManager(this);
        }
        
        updateManager.startAutoCheckUpdate(this);
    }

    // ==================== 蓝牙扫描相关方法 ====================


    /**
     * 确保蓝牙权限
     */
    private boolean ensureBluetoothPermissions() {
        // API 31 and up need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
        // location to scan. Only the missing ones are requested. The method returns false while a
        // request is pending, and the caller must resume from onRequestPermissionsResult.
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (paying.PermissionChecker.check(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (paying.PermissionChecker.check(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            // Android 12以下版本需要定位权限
            if (paying.PermissionChecker.check(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        if (!permissions.isEmpty()) {
            AppUtils.showPermissionRationale(this, permissions.toArray(new String[0]),
                    REQUEST_BLUETOOTH_PERMISSIONS, null);
            return false;
        }
        return true;
    }

    /**
     * Below API 31 no runtime connect permission exists, so the result is always true there.
     */
    private boolean hasBluetoothConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || paying.PermissionChecker.check(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Never returns null or throws: a null device, a missing permission, a null name or a
     * SecurityException all yield the placeholder, so callers can lowercase and search the result
     * freely. The placeholder then fails every name-fragment check.
     */
    String safeDeviceName(BluetoothDevice device) {
        if (device == null) {
            return "未知设备";
        }
        if (!hasBluetoothConnectPermission()) {
            return "未知设备";
        }
        try {
            String name = device.getName();
            return name != null ? name : "未知设备";
        } catch (SecurityException e) {
            Log.e(TAG, "读取设备名称失败: " + e.getMessage());
            return "未知设备";
        }
    }

    /**
     * Same policy as safeDeviceName, but it yields an empty string, which callers treat as having
     * no address; the classic flow, for example, stops on it.
     */
    String safeDeviceAddress(BluetoothDevice device) {
        if (device == null) {
            return "";
        }
        if (!hasBluetoothConnectPermission()) {
            return "";
        }
        try {
            String address = device.getAddress();
            return address != null ? address : "";
        } catch (SecurityException e) {
            Log.e(TAG, "读取设备地址失败: " + e.getMessage());
            return "";
        }
    }



    /**
     * The default variant assumes audio is ready and keeps the layout's own title and description.
     */
    private void showConnectSuccessDialog(BluetoothDevice device) {
        showConnectSuccessDialog(device, true);
    }

    /**
     * audioReady = false：设备 BLE 已连接、但经典蓝牙（音频）未连接，弹窗提示音频未连接。
     */
    private void showConnectSuccessDialog(BluetoothDevice device, boolean audioReady) {
        // Not cancelable, so only the complete button closes it. When audio is not ready, the
        // title and text change and App records that the warning was shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_connect_success, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        TextView titleView = dialogView.findViewById(R.id.tvTitle);
        TextView tvDeviceNameTitle = dialogView.findViewById(R.id.tvDeviceNameTitle);
        TextView tvDescription = dialogView.findViewById(R.id.tvDescription);
        TextView btnComplete = dialogView.findViewById(R.id.btnComplete);

        tvDeviceNameTitle.setText(safeDeviceName(device));

        if (!audioReady) {
            titleView.setText("设备已连接，但音频未连接");
            tvDescription.setText("耳机/眼镜的经典蓝牙（音频）没连上，对讲、通话可能没有声音。\n"
                    + "可返回后点状态卡片上的「重试」，或先去上一台手机取消配对。");
            App.getInstance().setAudioNotReadyWarned(true);
        }

        AlertDialog dialog = builder.create();
        btnComplete.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

        // Sizing happens after show, when the window exists. Width is 85% of the screen (1080 px
        // gives 918 px), and the transparent background lets the layout's own shape show.
        if (dialog.getWindow() != null) {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            int dialogWidth = (int) (metrics.widthPixels * 0.85);
            dialog.getWindow().setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }


    /**
     * 初始化录音笔设备
     */
    private void initializeRecorderDevice(List<BluetoothGattService> services) {
        // Any previous recorder manager is released before a new one is built on the shared BLE
        // manager. Only one whose onServicesDiscovered returns true is stored in App, and errors
        // are logged rather than thrown.
        try {
            // 释放旧的资源
            RecorderDeviceManager existingManager = App.getInstance().getRecorderDeviceManager();
            if (existingManager != null) {
                existingManager.release();
                App.getInstance().setRecorderDeviceManager(null);
            }
            
            BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
            RecorderDeviceManager manager = new RecorderDeviceManager(connectionManager);

            boolean initialized = manager.onServicesDiscovered(services);
            if (initialized) {
                Log.d(TAG, "录音笔设备初始化成功");
                App.getInstance().setRecorderDeviceManager(manager);
            } else {
                Log.e(TAG, "录音笔设备初始化失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化录音笔设备时出错: " + e.getMessage());
        }
    }

    /**
     * 初始化睡眼仪/眼部按摩仪设备
     */
    private void initializeEyeMassagerDevice(List<BluetoothGattService> services) {
        // Builds the commander on the shared BLE manager and stores it only if a write
        // characteristic was selected from the services. Errors are logged, not thrown, so kind
        // detection still completes.
        try {
            BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
            EyeMassagerCommander manager = new EyeMassagerCommander(connectionManager);
            
            boolean initialized = manager.selectWriteCharacteristic(services);
            if (initialized) {
                Log.d(TAG, "睡眼仪初始化成功");
                App.getInstance().setEyeMassagerDeviceManager(manager);
            } else {
                Log.e(TAG, "睡眼仪初始化失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化睡眼仪出错: " + e.getMessage(), e);
        }
    }

    /**
     * 初始化加湿器设备
     */
    private void initializeHumidifierDevice(List<BluetoothGattService> services) {
        // Stored only when its characteristics were found, and then immediately asked for its
        // current status.
        try {
            BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
            HumidifierGattHandler manager = new HumidifierGattHandler(connectionManager);
            
            boolean initialized = manager.initCharacteristics(services);
            if (initialized) {
                Log.d(TAG, "加湿器设备初始化成功");
                App.getInstance().setHumidifierDeviceManager(manager);
                
                // 请求初始状态
                manager.requestStatus();
            } else {
                Log.e(TAG, "加湿器设备初始化失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化加湿器设备时出错: " + e.getMessage());
        }
    }

    /**
     * A first pass sets one flag per recognised service, regardless of order. A priority chain
     * then picks exactly one kind: eye-massager name fragments win over any UUID, followed by AI
     * earphone, screen earphone, both type-2 services, type 1, humidifier and recorder, with no
     * match giving -1. Kinds 1, 3 and 4 also navigate, and kinds 3, 4 and 6 set up their managers.
     * The result goes to App and voice wake is re-evaluated.
     */
    void detectEquipmentKind(List<BluetoothGattService> discoveredServices, BluetoothDevice device) {
        boolean hasType2Service1 = false;
        boolean hasType2Service2 = false;
        boolean hasType1Service = false;
        boolean hasHumidifierServiceFound = false;
        boolean hasRecorderServiceFound = false;
        boolean hasAiEarphoneService = false;
        boolean hasScreenEarphoneService = false;

        for (BluetoothGattService service : discoveredServices) {
            UUID serviceUuid = service.getUuid();
            Log.d("UUID", serviceUuid.toString());

            if (serviceUuid.equals(EQUIPMENT_TYPE2_UUID1)) hasType2Service1 = true;
            if (serviceUuid.equals(EQUIPMENT_TYPE2_UUID2)) hasType2Service2 = true;
            if (serviceUuid.equals(EQUIPMENT_TYPE1_UUID)) hasType1Service = true;
            if (serviceUuid.equals(HUMIDIFIER_SERVICE_UUID)) {
                hasHumidifierServiceFound = true;
            }
            if (serviceUuid.equals(RECORDER_SERVICE_UUID)) {
                hasRecorderServiceFound = true;
            }
            if (serviceUuid.equals(AI_EARPHONE_SERVICE_UUID)) {
                hasAiEarphoneService = true;
            }
            if (ScreenEarphoneManager.isScreenEarphoneService(serviceUuid)) {
                hasScreenEarphoneService = true;
            }
        }

        // Releases a recorder manager left from an earlier device whenever this one lacks the
        // recorder service, so App never holds a recorder manager for the wrong peer.
        if (!hasRecorderServiceFound) {
            RecorderDeviceManager existingManager = App.getInstance().getRecorderDeviceManager();
            if (existingManager != null) {
                Log.d(TAG, "当前设备非录音笔，释放旧的 RecorderDeviceManager");
                existingManager.release();
                App.getInstance().setRecorderDeviceManager(null);
            }
        }

        // Name and address are normalised once for matching and logging. Without a device both are
        // empty strings, so every name test fails.
        final String deviceNameLower = device != null ? safeDeviceName(device).toLowerCase() : "";
        final String deviceMacUpper = device != null ? safeDeviceAddress(device).toUpperCase() : "";
        // Example: a peer whose lowercased name contains "eye" becomes kind 6 even if it also
        // exposes the AI earphone UUID, because this test comes first in the chain.
        final boolean isEyeMassagerByNameMac = deviceNameLower.contains("eye")
                || deviceNameLower.contains("massager")
                || deviceNameLower.contains("ch2418");

        // 与 UUID 无关：名称命中睡眼仪即按睡眼仪处理
        if (isEyeMassagerByNameMac) {
            equipment_kind = EQUIPMENT_KIND_EYE_MASSAGER;
            Log.d("EquipmentKind", "检测到睡眼仪设备，name=" + deviceNameLower + ", mac=" + deviceMacUpper);
            initializeEyeMassagerDevice(discoveredServices);
        } else if (hasAiEarphoneService) {
            equipment_kind = EQUIPMENT_KIND_AI_EARPHONE;
            Log.d("EquipmentKind", "检测到AI耳机设备，name=" + deviceNameLower + ", mac=" + deviceMacUpper);
        } else if (hasScreenEarphoneService) {
            equipment_kind = EQUIPMENT_KIND_SCREEN_EARPHONE;
            Log.d("EquipmentKind", "检测到带屏耳机设备，name=" + deviceNameLower + ", mac=" + deviceMacUpper);
        } else if (hasType2Service1 && hasType2Service2) {
            // Both type-2 UUIDs are required; a peer with only one of them falls through to the
            // later checks.
            equipment_kind = 2;
            Log.d("EquipmentKind", "检测到设备类型2...");
        } else if (hasType1Service) {
            equipment_kind = 1;
            Log.d("EquipmentKind", "检测到设备类型1...");
            // Navigation is posted to the UI thread; kind 1 has no manager to set up.
            runOnUiThread(this::navigateToBlankActivity1);
        } else if (hasHumidifierServiceFound) {
            equipment_kind = 3;
            Log.d("EquipmentKind", "检测到加湿器设备...");

            // The manager is set up and stored in App before the navigation is posted, so it is
            // already available when the bucket screen starts.
            initializeHumidifierDevice(discoveredServices);

            // 跳转到加湿器控制页面
            runOnUiThread(this::navigateToBucketActivity);
        } else if (hasRecorderServiceFound) {
            equipment_kind = 4;
            Log.d("EquipmentKind", "检测到录音笔设备...");
            
            // 初始化录音笔设备
            initializeRecorderDevice(discoveredServices);
            
            // 导航到录音笔界面
            runOnUiThread(this::navigateToRecorderActivity);
        } else {
            equipment_kind = -1;
            Log.d("EquipmentKind", "未知设备类型");
        }

        // App receives the value every time, including -1, so a kind from an earlier device is
        // always overwritten.
        App.getInstance().setEquipmentKind(equipment_kind);// 保存设备类型到全局变量
        Log.d("EquipmentKind", "设备类型检测完成，类型: " + equipment_kind);

        // 由 VoiceWakeGuard 重新评估语音唤醒
        VoiceWakeGuard.getInstance().evaluateAndApply();
    }


    /**
     * Returns true only when the wait ends here. It needs an active wait with an address and a
     * classic link to that exact address. For kind 9 the hands-free link must also be up; if not,
     * it is requested and false is returned so polling continues. On success, BLE is restored if
     * it was handed off, and kind 9 navigates while other kinds show the success dialog.
     */
    boolean checkClassicBluetoothReadyAndContinue() {
        if (!waitingClassicBluetoothResult || pendingClassicBluetoothAddress == null) {
            return false;
        }
        BluetoothScoManager classicManager = App.getInstance().getSystemBluetoothManager();
        if (!isClassicBluetoothConnectedForDevice(classicManager, pendingClassicBluetoothAddress)) {
            return false;
        }
        // 带屏耳机：A2DP 音频 + HFP 通话都必须连上才算就绪
        if (App.getInstance().getEquipmentKind() == 9
                && !classicManager.isHfpConnected(pendingClassicBluetoothAddress)) {
            classicManager.connectHfp(pendingClassicBluetoothAddress);
            Log.d(TAG, "带屏耳机 A2DP 已连，等待 HFP 通话音频...");
            return false;
        }
        // Copies are taken first because clearClassicBluetoothWaitState nulls both fields.
        BluetoothDevice shownDevice = pendingClassicBluetoothDevice;
        String readyAddress = pendingClassicBluetoothAddress;
        clearClassicBluetoothWaitState(true);
        restoreBleAfterHandoff(shownDevice);
        if (App.getInstance().getEquipmentKind() == 9) {
            Log.i(TAG, "带屏耳机音频就绪(A2DP+HFP): " + readyAddress);
            classicManager.onAudioDeviceReady(readyAddress);
            // 音频就绪 → 跳转带屏耳机页面
            if (!isFinishing() && !isDestroyed()) {
                navigateToScreenEarphone();
            }
            return true;
        }
        if (shownDevice != null && !isFinishing() && !isDestroyed()) {
            showConnectSuccessDialog(shownDevice);
        }
        return true;
    }

    /**
     * Refreshes the manager's state, then compares its connected device's address with the target,
     * ignoring case, so lower- and upper-case forms of the same address match. A missing manager,
     * target, device or readable address counts as not connected.
     */
    private boolean isClassicBluetoothConnectedForDevice(BluetoothScoManager manager, String targetAddress) {
        if (manager == null || targetAddress == null || targetAddress.isEmpty()) {
            return false;
        }
        manager.refreshConnectionState();
        BluetoothDevice connectedDevice = manager.connectedDevice;
        if (connectedDevice == null) {
            return false;
        }
        String connectedAddress = safeDeviceAddress(connectedDevice);
        return !connectedAddress.isEmpty() && targetAddress.equalsIgnoreCase(connectedAddress);
    }

    /**
     * Does nothing without an active wait. Otherwise it cancels any previous poll and posts a new
     * one to uiHandler after 500 ms.
     */
    private void beginClassicBluetoothPolling() {
        if (!waitingClassicBluetoothResult || pendingClassicBluetoothAddress == null) {
            return;
        }
        if (classicBluetoothPollRunnable != null) {
            uiHandler.removeCallbacks(classicBluetoothPollRunnable);
        }
        classicBluetoothPollRunnable = new PeriodicTaskRunnable(this, 4);
        uiHandler.postDelayed(classicBluetoothPollRunnable, CLASSIC_BT_CONNECT_POLL_INTERVAL_MS);
    }

    /**
     * Resets every wait field, cancels the poll and always dismisses the permission dialog. The
     * guide dialog is dismissed only when asked; all shown callers ask.
     */
    private void clearClassicBluetoothWaitState(boolean dismissGuideDialog) {
        waitingClassicBluetoothResult = false;
        classicBluetoothWaitStartMs = 0L;
        pendingClassicBluetoothAddress = null;
        pendingClassicBluetoothDevice = null;
        if (classicBluetoothPollRunnable != null) {
            uiHandler.removeCallbacks(classicBluetoothPollRunnable);
            classicBluetoothPollRunnable = null;
        }
        if (dismissGuideDialog) {
            dismissClassicBluetoothGuideDialog();
        }
        dismissClassicBluetoothPermissionDialog();
    }

    /**
     * The field is nulled even when the dialog was already hidden, so the next show starts from a
     * clean reference.
     */
    private void dismissClassicBluetoothGuideDialog() {
        if (classicBluetoothGuideDialog != null && classicBluetoothGuideDialog.isShowing()) {
            classicBluetoothGuideDialog.dismiss();
        }
        classicBluetoothGuideDialog = null;
    }

    private void dismissClassicBluetoothPermissionDialog() {
        if (classicBluetoothPermissionDialog != null && classicBluetoothPermissionDialog.isShowing()) {
            classicBluetoothPermissionDialog.dismiss();
        }
        classicBluetoothPermissionDialog = null;
    }


    /**
     * Both buttons eventually reach the connect screen: allow goes through the permission request,
     * whose result opens it, and deny opens it directly.
     */
    private void showMicrophoneRationaleDialog() {
        // 显示权限说明对话框
        AppUtils.showConfirmDialog(this,
                "麦克风权限申请",
                "星禾AI系统需要访问您的麦克风，用于语音控制设备。",
                "允许",
                new Runnable() {
                    @Override
                    public void run() {
                        requestMicrophonePermission();
                    }
                },
                "拒绝",
                new Runnable() {
                    @Override
                    public void run() {
                        openConnectDeviceActivity();
                    }
                });
    }
    

    /**
     * The flag tells onRequestPermissionsResult to open the connect screen after the answer,
     * whatever it is; it is cleared there.
     */
    void requestMicrophonePermission() {
        // 设置标记，表示这是连接设备前的权限请求
        isRequestingMicForConnect = true;

        quantity.PermissionRequester.request(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    /**
     * Rebuilds the names in place from the given list. An empty list shows a single placeholder
     * row with no matching device, which item clicks ignore through their bounds check. It must
     * run on the UI thread because it notifies the adapter.
     */
    void applyDeviceDialogList(List<BluetoothDevice> foundDevices){
        // 更新设备列表
        deviceStrings.clear();
        for (BluetoothDevice device : foundDevices) {
            String deviceName = safeDeviceName(device);
            deviceStrings.add(deviceName);
        }
        
        if (deviceStrings.isEmpty()) {
            deviceStrings.add("未发现设备");
        }
        
        // 更新Adapter
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Bluetooth results need every grant. A pending eye-massager entry then opens its screen,
     * stores a bonded match and starts the control scan; otherwise the normal scan dialog starts.
     * Microphone and storage results look only at the first entry. An empty grant array counts as
     * granted for Bluetooth but as denied for the other two.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                if (pendingEyeMassagerBleScan) {
                    pendingEyeMassagerBleScan = false;
                    // 先进界面，再让后台保存「展示设备」与 BLE 控制通道
                    Intent eyeIntent = new Intent(this, EyeMassagerActivity.class);
                    startActivity(eyeIntent);
                    BluetoothDevice bonded = findBondedEyeMassager();
                    if (bonded != null) {
                        App.getInstance().setSelectedBluetoothDevice(bonded);
                    }
                    startBluetoothScanInternalForEyeMassager();
                } else {
                    startBluetoothScanInternal();
                }

            } else {
                AppUtils.showPermissionMissingDialog(this, "蓝牙和定位",
                        "搜索附近的蓝牙设备", null);
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            boolean allGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (allGranted) {
                // 语音前台服务由 VoiceWakeGuard 决策，权限授予后重新评估以便启动
                initializeSpeechRecognitionService();
            } else {
                AppUtils.showPermissionMissingDialog(this, "麦克风", "使用语音识别功能", null);
            }
            // Runs after the grant or deny handling, so a denial first shows the denied dialog and
            // then still opens the connect screen.
            if (isRequestingMicForConnect) {
                isRequestingMicForConnect = false;
                // 无论权限结果如何都打开连接设备页面
                openConnectDeviceActivity();
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            boolean allGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (allGranted) {
                Log.d(TAG, "文件读写权限已授权");
            } else {
                AppUtils.showPermissionMissingDialog(this, "存储", "保存和读取文件", null);
            }
        }
    }

    /**
     * 在主线程刷新扫描到的设备列表
     */
    void updateDeviceDialog(List<BluetoothDevice> foundDevices) {
        // 确保在主线程更新UI
        runOnUiThread(() -> applyDeviceDialogList(foundDevices));
    }

    /**
     * 显示带有ListView的扫描对话框
     */
    private void showScanningDialog() {
        // 创建对话框视图
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_device_scan, null);
        // Shares deviceAdapter, so rows added by scan callbacks appear while the dialog is open.
        // Dismissing the dialog by any means stops the scanner through the dismiss listener.
        ListView deviceListView = dialogView.findViewById(R.id.device_list);
        TextView cancelButton = dialogView.findViewById(R.id.cancel_button);
        
        // 设置列表适配器
        deviceListView.setAdapter(deviceAdapter);
        
        // 创建对话框
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        
        // 设置列表项点击事件
        deviceListView.setOnItemClickListener(
                (parent, view, position, id) -> onScanDeviceItemClick(dialog, parent, view, position, id));
        
        // 设置取消按钮点击事件
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        
        // 设置对话框关闭时停止扫描
        dialog.setOnDismissListener(this::onScanningDialogDismissed);
        
        // 保存对话框引用
        deviceDialog = dialog;
        
        // 显示对话框
        dialog.show();
        
        // 设置对话框样式
        if (dialog.getWindow() != null) {
            // Window styling follows show(): a transparent background and 85% width, for example
            // 720 px becomes 612 px.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int dialogWidth = (int) (displayMetrics.widthPixels * 0.85f); // 85%屏幕宽度
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * 开始蓝牙搜索
     */
    private void startBluetoothSearch() {
        // Returns early while permissions are being requested, because the result handler starts
        // the scan. It also returns early when Bluetooth is not ready; the preflight dialog's
        // action then opens settings and flags a rescan for onResume.
        if (!ensureBluetoothPermissions()) {
            return;
        }

        // 检查蓝牙状态，引导用户开启蓝牙
        BleScanStatus status = AppUtils.getScanStatus(this);
        if (status != BleScanStatus.OK) {
            AppUtils.showScanPreflightDialog(this, status,
                    () -> requestBluetoothSettingsAndRescan(status), null);
            return;
        }

        // 权限已获得，开始扫描
        startBluetoothScanInternal();
    }

    /**
     * Set when settings are opened from the preflight dialog and consumed once in onResume.
     */
    private boolean pendingRescanAfterSettings = false;

    void requestBluetoothSettingsAndRescan(BleScanStatus status) {

        pendingRescanAfterSettings = true;
        AppUtils.openSettingsFor(this, status);
    }

    /**
     * 带屏耳机：连接经典蓝牙音频后进入带屏耳机页面
     */
    void startScreenEarphoneClassicFlow(String address, BluetoothDevice pairedDevice) {
        // Classic step for kind 9. Without an address or a classic manager it navigates at once.
        // Otherwise it turns the adapter on if it is off, and checks 600 ms later so the check
        // follows the enable request.
        if (address == null || address.trim().isEmpty()) {
            Log.w(TAG, "带屏耳机没有经典 MAC，跳过音频连接");
            navigateToScreenEarphone();
            return;
        }
        BluetoothScoManager classicManager = App.getInstance().getSystemBluetoothManager();
        if (classicManager == null) {
            navigateToScreenEarphone();
            return;
        }
        if (!classicManager.adapterEnabled) {
            classicManager.enableBluetooth();
        }
        // 延迟后检查经典蓝牙状态
        uiHandler.postDelayed(() -> showScreenEarphoneClassicGuide(classicManager, address, pairedDevice), 600);
    }

    /**
     * 带屏耳机：读取 GATT 服务并开始握手
     */
    void startScreenEarphoneHandshake(BleConnectionManager bleMgr, BluetoothDevice device) {
        // Needs a connected manager, a gatt and a non-empty list of discovered services; each
        // failure shows a toast and stops. A null from ScreenEarphoneManager.create is reported to
        // the user as the control service being absent.
        Log.d(TAG, "带屏耳机开始握手: " + safeDeviceName(device));
        if (bleMgr == null || !bleMgr.isConnected()) {
            Toast.makeText(this, "BLE连接已断开，无法继续", Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothGatt gatt = bleMgr.gatt;
        if (gatt == null) {
            Toast.makeText(this, "GATT连接异常", Toast.LENGTH_SHORT).show();
            return;
        }
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null || services.isEmpty()) {
            Toast.makeText(this, "未发现服务，无法握手", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "正在读取带屏耳机信息...", Toast.LENGTH_SHORT).show();
        if (ScreenEarphoneManager.create(bleMgr, services, new MultiCallbackHolder(this, false, device, 22)) == null) {
            Toast.makeText(this, "未找到 0xFF30/0xFF31 控制服务", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing once the activity is finishing. Replaces any earlier prompt and takes the name
     * from pendingClassicBluetoothDevice, so that field must be set first. The dialog is not
     * cancelable, so only allow or cancel closes it.
     */
    @SuppressLint("MissingPermission")
    private void showClassicBluetoothPermissionDialog(BluetoothScoManager classicManager, String targetAddress) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissClassicBluetoothPermissionDialog();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_classic_bt_permission, null);
        TextView titleView = dialogView.findViewById(R.id.tvPermissionTitle);
        TextView messageView = dialogView.findViewById(R.id.tvPermissionMessage);
        TextView allowButton = dialogView.findViewById(R.id.btnPermissionAllow);
        TextView cancelButton = dialogView.findViewById(R.id.btnPermissionCancel);

        String deviceName = safeDeviceName(pendingClassicBluetoothDevice);
        titleView.setText("允许应用 星禾 AI 访问 " + deviceName + "?");
        messageView.setText("此应用将能在您的手机和所选设备之间同步信息，例如来电者的姓名");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        classicBluetoothPermissionDialog = builder.create();
        allowButton.setOnClickListener(v -> onClassicPermissionAllowClick(classicManager, targetAddress, v));
        cancelButton.setOnClickListener(this::onClassicPermissionCancelClick);
        classicBluetoothPermissionDialog.show();
        if (classicBluetoothPermissionDialog.getWindow() != null) {
            classicBluetoothPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            classicBluetoothPermissionDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Enters the classic wait only when it is needed. A null device, a kind or name that needs no
     * audio, a missing connect permission, an unreadable address or an already connected classic
     * link all go straight to the success dialog. Otherwise old wait state is cleared, the new
     * wait is stamped with device and address, and the permission prompt opens.
     */
    void startClassicBluetoothFlowBeforeSuccessDialog(BluetoothDevice device) {
        if (device == null || !shouldConnectClassicBluetooth(device)) {
            showConnectSuccessDialog(device);
            return;
        }
        // Android 12+ 需先有 BLUETOOTH_CONNECT 才能读地址/名称并触发配对
        if (!hasBluetoothConnectPermission()) {
            Log.w(TAG, "缺少 BLUETOOTH_CONNECT 权限，跳过经典蓝牙连接流程");
            showConnectSuccessDialog(device);
            return;
        }
        String deviceAddress = safeDeviceAddress(device);
        if (deviceAddress.isEmpty()) {
            Log.w(TAG, "目标设备地址为空，跳过经典蓝牙连接流程");
            showConnectSuccessDialog(device);
            return;
        }
        BluetoothScoManager classicManager = App.getInstance().getSystemBluetoothManager();
        if (!classicManager.adapterEnabled) {
            classicManager.enableBluetooth();
        }
        if (isClassicBluetoothConnectedForDevice(classicManager, deviceAddress)) {
            Log.d(TAG, "经典蓝牙已连接，直接显示成功弹窗: " + deviceAddress);
            showConnectSuccessDialog(device);
            return;
        }
        clearClassicBluetoothWaitState(true);
        waitingClassicBluetoothResult = true;
        classicBluetoothWaitStartMs = System.currentTimeMillis();
        pendingClassicBluetoothAddress = deviceAddress;
        pendingClassicBluetoothDevice = device;
        showClassicBluetoothPermissionDialog(classicManager, deviceAddress);
    }

    /** 显示经典蓝牙连接引导弹窗 */
    void showClassicBluetoothGuideDialog() {
        // Hides the permission prompt first. The display type is derived from the device name, and
        // a blank name falls back to it. If the peer reports no audio profile, its remote UUIDs
        // are logged to diagnostics and the guide is told. The returned dialog replaces the stored
        // one only when it is non-null.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissClassicBluetoothPermissionDialog();
        String type = AppUtils.getDeviceDisplayName(safeDeviceName(pendingClassicBluetoothDevice));
        String deviceName = safeDeviceName(pendingClassicBluetoothDevice);
        if (deviceName == null || deviceName.trim().isEmpty()) {
            deviceName = type;
        } else {
            deviceName = deviceName.trim();
        }
        BluetoothScoManager mgr = App.getInstance().getSystemBluetoothManager();
        // 对端是否缺少音频能力
        boolean noAudioProfile = mgr != null && pendingClassicBluetoothAddress != null
                && mgr.hasNoAudioProfile(pendingClassicBluetoothAddress);
        if (noAudioProfile) {
            ConnectionDiagnostics.step("classic.uuids",
                    "missing=true " + mgr.getRemoteUuids(pendingClassicBluetoothAddress));
        }
        AlertDialog showed = AppUtils.showClassicBluetoothGuide(this,
                classicBluetoothGuideDialog, type, deviceName, noAudioProfile,
                new BleScanCallbackAdapter(this, 2));
        if (showed != null) {
            classicBluetoothGuideDialog = showed;
        }
    }

    /**
     * Retry from the guide dialog: closes the guide, then either finishes the wait at once when
     * the link is already connected, or turns the adapter on, restamps the wait, starts connecting
     * and resumes polling.
     */
    @SuppressLint("MissingPermission")
    void retryClassicBluetoothConnection() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissClassicBluetoothGuideDialog();
        if (!waitingClassicBluetoothResult || pendingClassicBluetoothAddress == null) {
            return;
        }
        BluetoothScoManager classicManager = App.getInstance().getSystemBluetoothManager();
        if (classicManager == null) {
            return;
        }
        if (isClassicBluetoothConnectedForDevice(classicManager, pendingClassicBluetoothAddress)) {
            checkClassicBluetoothReadyAndContinue();
            return;
        }
        if (!classicManager.adapterEnabled) {
            classicManager.enableBluetooth();
        }
        classicBluetoothWaitStartMs = System.currentTimeMillis();
        classicManager.connectDevice(pendingClassicBluetoothAddress);
        beginClassicBluetoothPolling();
    }

    /** 跳过音频连接：恢复 BLE 并提示音频未连接 */
    void skipClassicBluetoothAndContinue() {
        // Reads the device before clearing, because clearing nulls it. BLE is restored if it was
        // handed off, and the success dialog shows in its audio-not-ready form.
        dismissClassicBluetoothGuideDialog();
        BluetoothDevice savedDevice = pendingClassicBluetoothDevice;
        clearClassicBluetoothWaitState(true);
        restoreBleAfterHandoff(savedDevice);
        if (savedDevice != null && !isFinishing() && !isDestroyed()) {
            showConnectSuccessDialog(savedDevice, false);
        }
    }

    /**
     * The detector sees every touch first but cannot consume it; normal dispatch always follows.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 判断触摸点是否落在空白区域（不在任何可见子控件上）
     */
    boolean isTouchOnBlankArea(MotionEvent event) {
        // A touch is on a blank area when no visible leaf view lies under the raw screen point. A
        // content root that is not a ViewGroup counts as not blank.
        View content = findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            return !isTouchOnInteractiveChild((ViewGroup) content, event.getRawX(), event.getRawY());
        }
        return false;
    }

    /**
     * Walks children from last to first, so the topmost drawn child is tested first, and descends
     * into the first visible one whose screen bounds contain the point. Once a ViewGroup contains
     * the point its answer is final, so an empty spot inside a container returns false without
     * checking siblings beneath it. Bounds are inclusive on all edges.
     */
    private boolean isTouchOnInteractiveChild(ViewGroup group, float rawX, float rawY) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int right = child.getWidth() + left;
                int bottom = child.getHeight() + top;
                if (rawX >= left && rawX <= right && rawY >= top && rawY <= bottom) {
                    if (child instanceof ViewGroup) {
                        return isTouchOnInteractiveChild((ViewGroup) child, rawX, rawY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs once consent exists: UI wiring, the draggable component, the update check and push
     * setup. Until then the tiles, tabs and connect button have no listeners.
     */
    void onPrivacyAgreedSetup() {
        setupImageButtons();
        setupConnectDeviceButton();
        setupNavigationBar();
        App.getInstance().attachDraggableComponentToActivity(this);
        checkAppUpdate();
        PushManager.ensureInit(this);
    }

    /**
     * finishAffinity closes every activity in this task, not just this screen.
     */
    void showPrivacyDeclinedAndExit() {
        Toast.makeText(this, "需要同意隐私政策才能使用本应用",
                Toast.LENGTH_LONG).show();
        finishAffinity();
    }

    /**
     * Posted 8 s after a BLE restore starts, to drop the in-progress flag.
     */
    void clearReconnectingFlag() { reconnectingBleAfterHandoff = false; }
    void showPrivacyRequiredToast() {
        Toast.makeText(this, "需要同意隐私政策才能使用此功能",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs a selection event, then replaces this screen with the bucket screen.
     */
    void onBucketClick(View view) {
        // 创建意图，启动BucketActivity进行设备连接和控制
        HexUtil.reportEvent(
                App.getInstance().getItsid(),
                "AI水桶",
                "选择设备"
        );
        Intent intent = new Intent(this, BucketActivity.class);
        startActivity(intent);
        finish();
    }

    void onHealthDetectorClick(View view) {
        // 跳转到健康检测仪页面
        startActivity(new Intent(DeviceSelectActivity.this, HealthDetectorActivity.class));
    }

    /**
     * With no selected device, the connect screen opens without the auto-scan extra. Kind 2 goes
     * to its own glasses screen, and any other kind, including -1, goes to the main screen as
     * glasses; those last two finish this activity.
     */
    void onGlassesClick(View view) {
        HexUtil.reportEvent(
                App.getInstance().getItsid(),
                "AI眼镜",
                "选择设备"
        );

        BluetoothDevice current = App.getInstance().getSelectedBluetoothDevice();
        if (current == null) {
            // 未选择设备时跳转连接页
            startActivity(new Intent(this, ConnectDeviceActivity.class));
        } else if (App.getInstance().getEquipmentKind() == 2) {
            startActivity(new Intent(this, Glass2Activity.class));
            finish();
        } else {
            navigateToMainActivity("glasses");
        }
    }

    void onAiFeatureClick(View view) {
        Toast.makeText(this, "AI功能未开发", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same target as the connect button with auto-scan, but without the login, consent and
     * microphone gates.
     */
    void onEarphoneClick(View view) {
        HexUtil.reportEvent(
                App.getInstance().getItsid(),
                "AI耳机",
                "选择设备"
        );
        Intent intent = new Intent(DeviceSelectActivity.this, ConnectDeviceActivity.class);
        intent.putExtra("open_scan", true);
        startActivity(intent);
    }

    void onRingFeatureClick(View view) {
        Toast.makeText(this, "戒指功能未开发", Toast.LENGTH_SHORT).show();
    }

    void onBloodPressureClick(View view) {
        // 跳转到血压仪页面
        Intent intent = new Intent(DeviceSelectActivity.this, BloodPressureActivity.class);
        startActivity(intent);
    }

    void onRecorderClick(View view) {
        HexUtil.reportEvent(
                App.getInstance().getItsid(),
                "AI录音机",
                "选择设备"
        );
        startActivity(new Intent(this, RecorderActivity.class));
    }

    void onGuideClick(View view) {
        Intent intent = new Intent(DeviceSelectActivity.this, GuideActivity.class);
        startActivity(intent);
    }

    /**
     * Permissions come first: if any is missing, a flag lets the permission result finish this
     * entry. Otherwise the screen opens at once, a bonded match becomes the selected device, and
     * the control channel is scanned unless the shared BLE link, the commander and the control
     * device are all already present.
     */
    void onEyeMassagerClick(View view) {
        HexUtil.reportEvent(
                App.getInstance().getItsid(),
                "AI护眼仪",
                "选择设备"
        );

        // 先补蓝牙权限，再进页；授权后由 onRequestPermissionsResult 走原流程
        if (!ensureBluetoothPermissions()) {
            pendingEyeMassagerBleScan = true;
            Toast.makeText(this, "请先授予蓝牙权限", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(DeviceSelectActivity.this, EyeMassagerActivity.class);
        startActivity(intent);

        // 1) 已配对的「展示设备」写入 selectedBluetoothDevice（不覆盖 controlBluetoothDevice）
        BluetoothDevice bonded = findBondedEyeMassager();
        if (bonded != null) {
            App.getInstance().setSelectedBluetoothDevice(bonded);
            Log.d(TAG, "睡眼仪入口：已保存展示设备 " + safeDeviceName(bonded) + " / "
                    + safeDeviceAddress(bonded));
        }

        // 2) 控制通道：已连好则不再扫描，否则后台扫描 BLE 控制通道
        BleConnectionManager bleControl = App.getInstance().getBleConnectionManager();
        if (bleControl != null && bleControl.isConnected()
                && App.getInstance().getEyeMassagerDeviceManager() != null
                && App.getInstance().getControlBluetoothDevice() != null) {
            Log.d(TAG, "睡眼仪入口：控制通道已就绪，无需重复连接");
        } else {
            Log.d(TAG, "睡眼仪入口：开始后台扫描 BLE 控制通道");
            startBluetoothScanInternalForEyeMassager();
        }
    }

    /**
     * Positions beyond foundDevices, such as the placeholder row, are ignored. Scanning stops and
     * the dialog closes before connecting, and the close also triggers the dismiss listener's
     * stopScan.
     */
    void onScanDeviceItemClick(AlertDialog dialog, AdapterView<?> view, View view1, int position, long id) {

        if (position >= 0 && position < foundDevices.size()) {
            BluetoothDevice selectedDevice = foundDevices.get(position);

            // 需要BLUETOOTH_CONNECT权限
            if (!hasBluetoothConnectPermission()) {
                Toast.makeText(this, "缺少蓝牙连接权限", Toast.LENGTH_SHORT).show();
                return;
            }

            bleScanner.stopScan();
            dialog.dismiss();

            // 连接设备
            connectToDevice(selectedDevice);

        }
    }

    void onScanningDialogDismissed(DialogInterface dialogInterface) {
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
    }

    /**
     * Returns the first bonded device, in the set's iteration order, whose name contains one of
     * the eye-massager fragments. A missing adapter, a missing permission, an empty bonded set or
     * any exception gives null.
     */
    private BluetoothDevice findBondedEyeMassager() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return null;
            if (!hasBluetoothConnectPermission()) {
                Log.w(TAG, "缺少 BLUETOOTH_CONNECT 权限，无法读取已配对设备");
                return null;
            }
            Set<BluetoothDevice> bonded;
            try {
                bonded = adapter.getBondedDevices();
            } catch (SecurityException e) {
                Log.e(TAG, "读取已配对设备失败: " + e.getMessage(), e);
                return null;
            }
            if (bonded == null || bonded.isEmpty()) return null;
            for (BluetoothDevice d : bonded) {
                String n = safeDeviceName(d).toLowerCase();
                if (n.contains("eye") || n.contains("massager") || n.contains("ch2418")) {
                    Log.d(TAG, "找到已配对睡眼仪: " + safeDeviceName(d) + " / " + safeDeviceAddress(d));
                    return d;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "查找已配对睡眼仪失败: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 按设备名判断是否为睡眼仪控制设备
     */
    boolean isLikelyEyeMassagerControlDevice(BluetoothDevice device) {
        // Same fragments as in detection; an unreadable name becomes the placeholder and never
        // matches.
        String name = safeDeviceName(device).toLowerCase();
        return name.contains("ch2418")
                || name.contains("eye")
                || name.contains("massager");
    }

    /**
     * 安全读取 Melnovel 设备 MAC，失败时返回空串
     */
    String getMelnovelMacSafe(BleDevice bleDevice) {
        // Any exception or a null MAC becomes an empty string.
        if (bleDevice == null) return "";
        try {
            String mac = bleDevice.getMac();
            return mac == null ? "" : mac;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 权限弹窗取消：显示经典蓝牙引导弹窗
     */
    void onClassicPermissionCancelClick(View view) {
        // Cancel does not end the wait; it moves on to the guide dialog while a wait is still
        // active.
        dismissClassicBluetoothPermissionDialog();
        if (waitingClassicBluetoothResult && pendingClassicBluetoothAddress != null) {
            showClassicBluetoothGuideDialog();
        }
    }

    /**
     * 权限弹窗允许：开始连接经典蓝牙
     * @param classicManager 经典蓝牙管理器实例
     * @param targetAddress 目标设备MAC地址
     */
    @SuppressLint("MissingPermission")
    void onClassicPermissionAllowClick(BluetoothScoManager classicManager, String targetAddress, View view) {
        // A BLE handoff happens only when the target is not yet paired, the platform check in
        // BluetoothScoManager returns true, and a BLE link is up. In that case BLE is
        // disconnected, the device is remembered, and pairing starts 1 s later. Otherwise the
        // classic connect and polling start at once.
        dismissClassicBluetoothPermissionDialog();
        if (!waitingClassicBluetoothResult || pendingClassicBluetoothAddress == null) {
            return;
        }

        // 2b BLE+经典蓝牙共存：目标设备未配对时先断开 BLE 再配对
        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        boolean needPairing = !classicManager.isPairedAddress(targetAddress);

        // Manufacturer and OS-version gate, decided inside BluetoothScoManager.
        boolean huaweiA12Plus = BluetoothScoManager.isHuaweiOnAndroid12Plus();

        if (needPairing && huaweiA12Plus && bleMgr != null && bleMgr.isConnected()) {
            pairingBleHandoff = true;
            bleHandoffDevice = pendingClassicBluetoothDevice;
            ConnectionDiagnostics.step("classic.bleHandoff", "disconnect before bond " + targetAddress);
            Log.d(TAG, "2b: 先断开 BLE 再配对 " + targetAddress);
            bleMgr.disconnect();
            uiHandler.postDelayed(() -> pairAfterBleHandoff(classicManager, targetAddress), 1000);
        } else {
            classicBluetoothWaitStartMs = System.currentTimeMillis();
            classicManager.connectDevice(targetAddress);
            beginClassicBluetoothPolling();
        }
    }

    /**
     * BLE 断开后开始配对经典蓝牙；页面已关闭或不再等待时取消交接标记
     */
    void pairAfterBleHandoff(BluetoothScoManager classicManager, String targetAddress) {
        // Runs 1 s after the BLE disconnect. It continues only if the screen is alive and the wait
        // is still active; otherwise the handoff flag is cleared.
        if (!isFinishing() && !isDestroyed() && waitingClassicBluetoothResult && pendingClassicBluetoothAddress != null) {
            classicBluetoothWaitStartMs = System.currentTimeMillis();
            ConnectionDiagnostics.step("classic.bleHandoff", "pair after disconnect");
            classicManager.connectDevice(targetAddress);
            beginClassicBluetoothPolling();
            return;
        }
        pairingBleHandoff = false;
    }

    /**
     * 恢复 BLE 连接（用于 2b 配对流程完成后）
     */
    private void restoreBleAfterHandoff(BluetoothDevice fallbackDevice) {
        // Runs at most once per handoff because the flag and saved device are cleared first. It
        // prefers the given device and falls back to the saved one. If BLE is already up, nothing
        // reconnects; otherwise an active restore is marked for 8 s and the connect starts.
        if (!pairingBleHandoff) return;
        pairingBleHandoff = false;
        BluetoothDevice device = fallbackDevice != null ? fallbackDevice : bleHandoffDevice;
        bleHandoffDevice = null;
        if (device == null) return;

        BleConnectionManager bleMgr = App.getInstance().getBleConnectionManager();
        if (bleMgr == null) return;

        if (bleMgr.isConnected()) {
            Log.d(TAG, "2b: BLE 已在连接状态，无需恢复");
            return;
        }
        // 标记正在主动恢复 BLE
        reconnectingBleAfterHandoff = true;
        // 8 秒后清除标记，避免标志一直挂着
        uiHandler.postDelayed(this::clearReconnectingFlag, 8000);
        Log.d(TAG, "2b: 恢复 BLE 连接 " + safeDeviceAddress(device));
        ConnectionDiagnostics.step("classic.bleHandoff", "restore ble");
        bleMgr.connect(device);
    }

    /** 重新开始睡眼仪控制通道扫描 */
    void startEyeMassagerControlChannelScan() {
        startEyeMassagerControlChannelScanInternal();
    }

    /** 在主线程处理睡眼仪控制通道扫描超时 */
    void postEyeMassagerScanTimeoutOnUi() {
        // The timeout runnable switches to the UI thread before handling the timeout.
        runOnUiThread(this::onEyeMassagerControlScanTimeout);
    }

    /**
     * Each call cancels the previous timeout and replaces bleScanner with a new scanner that has
     * no dialog. The 15 s timeout runnable is kept in a field so the next call or the clear method
     * can cancel it.
     */
    void startEyeMassagerControlChannelScanInternal() {
        // 创建无UI扫描器（只搜索，不弹窗）
        clearEyeMassagerScanTimeout();

        bleScanner = new BleScanner(this);
        bleScanner.listener = new BleScanCallbackAdapter(this, 0);

        bleScanner.startScan();
        
        // 15秒超时处理
        eyeMassagerScanTimeoutRunnable = this::postEyeMassagerScanTimeoutOnUi;
        uiHandler.postDelayed(eyeMassagerScanTimeoutRunnable, 15000);
    }

    void clearEyeMassagerScanTimeout() {
        if (eyeMassagerScanTimeoutRunnable != null) {
            uiHandler.removeCallbacks(eyeMassagerScanTimeoutRunnable);
            eyeMassagerScanTimeoutRunnable = null;
        }
    }

    /**
     * The toast shows only while the eye-massager screen is current and alive, because this screen
     * may be hidden behind it.
     */
    boolean shouldShowEyeMassagerConnectionToast() {
        Activity current = App.getInstance().getCurrentActivity();
        if (!(current instanceof EyeMassagerActivity)) {
            return false;
        }
        if (current.isFinishing()) return false;
        return !current.isDestroyed();
    }

    /**
     * Two-stage timeout. The first time, the scan stops, the shared BLE manager is shut down and
     * released, and a new scan starts 2 s later. The second time, the flag resets so a later entry
     * gets its own retry, and a toast shows if the eye-massager screen is in front.
     */
    void onEyeMassagerControlScanTimeout() {
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        // 若已重试一次仍失败，标记不再重试，避免死循环
        if (!isEyeMassagerControlScanRetrying) {
            Log.d(TAG, "睡眼仪控制通道扫描超时，断开旧GATT后重试一次");
            isEyeMassagerControlScanRetrying = true;
            // 先释放旧GATT连接，释放蓝牙控制器资源，再重新扫描
            BleConnectionManager oldManager = App.getInstance().getBleConnectionManager();
            if (oldManager != null) {
                oldManager.shutdown();
                oldManager.release();
            }
            // 等待2秒再重试，给蓝牙协议栈足够的释放时间
            uiHandler.postDelayed(this::startEyeMassagerControlChannelScan, 2000);
        } else {
            Log.d(TAG, "睡眼仪控制通道重试扫描仍超时，放弃连接");
            isEyeMassagerControlScanRetrying = false;
            if (shouldShowEyeMassagerConnectionToast()) {
                Toast.makeText(this, "未搜索到护眼仪控制通道，请先点亮设备后重试", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 带屏耳机：经典蓝牙已连接则进入页面，否则启动经典蓝牙连接流程 */
    void showScreenEarphoneClassicGuide(BluetoothScoManager manager, String address, BluetoothDevice device) {
        // Already connected: audio is marked ready, hands-free is requested, and the screen
        // navigates. Otherwise a wait starts exactly as in the generic classic flow, and it later
        // finishes in the kind-9 branch of checkClassicBluetoothReadyAndContinue.
        if (isFinishing() || isDestroyed()) return;

        if (isClassicBluetoothConnectedForDevice(manager, address)) {
            // 已连接：通知管理器音频设备就绪，并连接 HFP 通话通道
            Log.d(TAG, "带屏耳机经典蓝牙已连接: " + address);
            manager.onAudioDeviceReady(address);
            manager.connectHfp(address);
            navigateToScreenEarphone();
            return;
        }

        // 未连接：启动经典蓝牙连接流程
        Log.d(TAG, "带屏耳机开始连接经典蓝牙: " + address);
        clearClassicBluetoothWaitState(true);
        waitingClassicBluetoothResult = true;
        classicBluetoothWaitStartMs = System.currentTimeMillis();
        pendingClassicBluetoothAddress = address;
        pendingClassicBluetoothDevice = device;
        // 展示权限弹窗，引导用户完成配对
        showClassicBluetoothPermissionDialog(manager, address);
    }

    /**
     * 开始蓝牙扫描（内部方法）
     */
    private void startBluetoothScanInternal() {
        // 初始化设备列表
        foundDevices.clear();
        // Resets both lists, shows a scanning row, and builds a fresh adapter over deviceStrings.
        // Stale GATT is cleared next, and a device that is still truly connected is listed first
        // because the scan may not report it.
        deviceStrings.clear();
        deviceStrings.add("正在扫描附近蓝牙设备...");
        
        // 创建适配器
        deviceAdapter = new ArrayAdapter<>(this, R.layout.item_device, deviceStrings);
        
        // 检查是否有旧的设备连接，如果有则添加到列表中
        BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
        BluetoothDevice existingDevice = null;
        // 先释放残留连接，使扫描能搜索到正在广播的设备
        releaseStaleBleConnectionBeforeScan();
        // 必须是真正连接状态，而非仅 gatt 非空（残留状态）
        if (connectionManager != null && connectionManager.isConnected()) {
            BluetoothGatt gatt = connectionManager.gatt;
            if (gatt != null) {
                existingDevice = gatt.getDevice();
            }
        }
        
        if (existingDevice != null) {
            foundDevices.add(existingDevice);
            updateDeviceDialog(foundDevices);
        }
        
        // 创建扫描器
        bleScanner = new BleScanner(this);
        bleScanner.listener = new BleScanCallbackAdapter(this, 1);
        
        // 立即显示扫描对话框
        showScanningDialog();
        
        // 开始扫描
        bleScanner.startScan();
    }

    /**
     * 启动BLE扫描（睡眼仪控制通道专用）
     */
    private void startBluetoothScanInternalForEyeMassager() {
        // Stops any earlier scan, tears down a live BLE link and drops the cached write
        // characteristic, then starts the control scan 600 ms later on the main thread.
        foundDevices.clear();
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        
        BleConnectionManager bleConnMgr = App.getInstance().getBleConnectionManager();
        if (bleConnMgr != null && bleConnMgr.isConnected()) {
            Log.d(TAG, "睡眼仪控制通道扫描前，先断开旧GATT连接，释放蓝牙控制器资源");
            bleConnMgr.shutdown();
            bleConnMgr.release();
        }
        App.getInstance().setWriteCharacteristic(null);
        new Handler(Looper.getMainLooper()).postDelayed(this::startEyeMassagerControlChannelScanInternal, 600);
    }
    
    /**
     * 应用折叠屏统一背景图（华为设备且为大屏模式时）
     */
    private void applyFoldableBackground() {
        // Must run after setContentView, because it reads the first child of the content root.
        if (isHuaweiFoldableUnfolded()) {
            // 获取根布局并设置背景
            View rootLayout = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (rootLayout != null) {
                rootLayout.setBackgroundResource(R.drawable.huawei_foldable_bg);
            }
        }
    }

    /**
     * 华为设备且最小屏宽不小于 600dp 时视为折叠屏展开
     */
    private boolean isHuaweiFoldableUnfolded() {
        // Counts as unfolded only for the manufacturer string tested and a smallestScreenWidthDp
        // of 600 or more: 673 dp passes, 360 dp does not.
        if (!Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            return false;
        }
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // Entry points for the listeners and tasks outside this package, which reach this screen
    // through static calls with the activity as their first argument.

    public static AlertDialog getDeviceDialog(DeviceSelectActivity activity) {
        return activity.deviceDialog;
    }

    public static boolean shouldShowEyeMassagerToast(DeviceSelectActivity activity) {
        return activity.shouldShowEyeMassagerConnectionToast();
    }

    public static void runMelnovelConnectSetup(DeviceSelectActivity activity, String equipmentName,
                                               UrineAnalyzerManager urineAnalyzerManager) {
        activity.runMelnovelConnectSetup(equipmentName, urineAnalyzerManager);
    }

    public static void connectClassicBluetooth(DeviceSelectActivity activity, BluetoothScoManager classicManager,
                                               String targetAddress) {
        activity.pairAfterBleHandoff(classicManager, targetAddress);
    }

    public static void onNavigationTabChanged(DeviceSelectActivity activity, RadioGroup group, int checkedId) {
        activity.onNavigationTabChanged(group, checkedId);
    }

    public static void onScanningDialogDismissed(DeviceSelectActivity activity, DialogInterface dialogInterface) {
        activity.onScanningDialogDismissed(dialogInterface);
    }

    public static String getMelnovelMac(DeviceSelectActivity activity, BleDevice bleDevice) {
        return activity.getMelnovelMacSafe(bleDevice);
    }

    public static DeviceHistoryStore getHistoryStore(DeviceSelectActivity activity) {
        return activity.historyStore;
    }

}
