/*
 * Hosts the glasses app's audio, file and video fragments and coordinates BLE camera commands,
 * classic Bluetooth status display and joining the phone to the device's Wi-Fi access point.
 * Cached AP credentials in mLastApSsid and mLastApPassword feed autoConnectToDeviceWifi, which
 * guards against delivering the same credentials twice through mLastDeliveredApInfoKey under
 * mWifiApInfoDispatchLock. Joining uses one of three strategies: a WifiNetworkSpecifier request
 * with a hidden-network retry, or two WifiConfiguration variants. Delayed and polling work is
 * posted to main-looper handlers, while blocking checks run on a new thread. The static invoke*
 * methods forward to instance methods so helper runnables and listeners can reach them.
 */
package com.pelverex.ai;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import app.audio.ui.BleAudioFragment;
import app.audio.ui.FileFragment;
import app.audio.ui.VideoFragment;
import app.audio.ui.VlcVideoFragment;
import app.receiver.DispatchingReceiver;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /** 语音拍照后可导入文件数刷新的各次延迟。 */
    private static final long[] VOICE_PHOTO_COUNT_REFRESH_DELAYS_MS = new long[]{0L, 1200L, 2800L};

    /**
     * Fragment references stay null until onAttachFragment assigns them for the matching fragment
     * type.
     */
    private BleAudioFragment bleAudioFragment;
    private FileFragment fileFragment;
    private VideoFragment videoFragment;
    private VlcVideoFragment vlcVideoFragment;

    // 经典蓝牙状态UI控件
    private ImageView ivClassicBluetoothArrow;
    /**
     * These views are null-checked in updateClassicBluetoothStatusUI, which returns early until
     * all three are set.
     */
    private ImageView ivClassicBluetoothStatus;
    private TextView tvClassicBluetoothState;

    // 经典蓝牙相关
    private final Handler classicBluetoothEventRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset to zero whenever the status receiver is unregistered.
     */
    private int classicBluetoothPendingRefreshRetries = 0;
    /**
     * Kept as a single instance because removeCallbacks matches by identity; a fresh method
     * reference would not cancel an earlier post.
     */
    private final Runnable classicBluetoothEventRefreshRunnable = this::updateClassicBluetoothStatusUI;

    // 经典蓝牙状态广播接收器
    private boolean classicBluetoothReceiverRegistered = false;
    /**
     * Paired with classicBluetoothReceiverRegistered so unregistering is skipped when the receiver
     * was never registered.
     */
    private final BroadcastReceiver classicBluetoothStatusReceiver = new DispatchingReceiver(this, 6);

    // WiFi连接相关变量
    String mLastApSsid;
    /**
     * autoConnectToDeviceWifi takes the cached path only when both this and mLastApSsid are
     * non-null.
     */
    String mLastApPassword;
    /** 最近一次分发给 mWifiApInfoCallback 的 SSID\nPassword 键。 */
    private String mLastDeliveredApInfoKey;
    /**
     * Forwarded to a FileFragment when it attaches, but only if non-null and non-empty.
     */
    private String mLatestWifiOperationApi;
    /**
     * When null, autoConnectToDeviceWifi logs an error instead of scheduling the delayed delivery.
     */
    private WifiAPInfoCallback mWifiApInfoCallback;  // WiFi AP信息回调类型
    /**
     * Makes the compare-and-set of mLastDeliveredApInfoKey atomic, so two callers cannot both
     * treat the same credentials as new.
     */
    private final Object mWifiApInfoDispatchLock = new Object();  // AP 信息分发锁

    /**
     * Together with mActiveDeviceWifiSsid, lets method 1 treat a still-bound network for the same
     * SSID as already connected when rebinding is allowed.
     */
    private Network mDeviceWifiNetwork;
    private String mActiveDeviceWifiSsid;

    // 保存原始WiFi SSID（用于后续恢复）
    private String mOriginalWifiSsid = null;
    // WiFi连接状态锁
    private final Object mWifiConnectionStateLock = new Object();
    /**
     * This flag and mConnectingWifiSsid are guarded by mWifiConnectionStateLock;
     * forceResetWifiConnectionState clears both.
     */
    private boolean mWifiConnectionInProgress = false;
    private String mConnectingWifiSsid = null;

    /** 标记是否为应用内导航（如返回设备选择页） */
    private boolean isNavigatingWithinApp = false;

    /**
     * Runs the photo-count refresh attempts and the Wi-Fi result polling on the main thread.
     */
    private final Handler commandHandler = new Handler(Looper.getMainLooper());

    // 语音拍照流程函数
    private boolean triggerTakePhotoWithVoiceWakeFlow(String source, boolean showUiToast) {
        // Returns true only when BLE is ready and the shutter command has been sent; otherwise
        // returns false, showing a connect dialog only when showUiToast is set.
        if (!isBleReadyForCommand()) {
            Log.w(TAG, source + "触发拍照失败：蓝牙未连接或写通道未就绪");
            if (showUiToast) {
                AppUtils.showConfirmDialog(
                        this,
                        "智能眼镜未连接",
                        "请先将眼镜开机，并返回首页重新连接后再拍照。",
                        "去连接",
                        new MainActionRunnable(this, 9),
                        null,
                        null
                );
            }
            return false;
        }

        // Usage is reported before the command is sent, so it is recorded whether or not the photo
        // succeeds.
        HexUtil.reportFunctionUse(
                App.getInstance().getItsid(),
                App.getInstance().getDeviceType(),
                "拍照"
        );

        // Ordered before the shutter command so the one-shot mark is already set when the command
        // goes out.
        App.getInstance().markVoicePhotoForceHttpOnce();
        BleCommandSender.sendCameraShutter();
        triggerVoicePhotoPendingImportCountRefresh();

        if (showUiToast) {
            Toast.makeText(this, "正在拍照，请稍候...", Toast.LENGTH_SHORT).show();
        }
        Log.d(TAG, source + "触发拍照：已发送0x0D01(action=8)，并触发可导入文件数刷新");
        return true;
    }

    /**
     * 语音拍照后按各次延迟分阶段刷新可导入文件数量。
     */
    private void triggerVoicePhotoPendingImportCountRefresh() {
        // Each delay is measured from now, not from the previous attempt: {0, 1200, 2800} posts
        // attempts 1, 2 and 3 at 0 ms, 1.2 s and 2.8 s after the shutter.
        for (int i = 0; i < VOICE_PHOTO_COUNT_REFRESH_DELAYS_MS.length; i++) {
            final int attempt = i + 1;
            long delay = VOICE_PHOTO_COUNT_REFRESH_DELAYS_MS[i];
            commandHandler.postDelayed(new AttemptTaskRunnable(attempt, 0), delay);
        }
    }

    /**
     * WiFi连接方法1：Android 10+ 的 WifiNetworkSpecifier 方式
     */
    @TargetApi(29)
    private boolean tryWifiConnectionMethod1(WifiManager wifiManager, String ssid, String password, boolean allowConnectedRebind) {
        // Runs blocking sleeps on the calling thread; any exception, including an interrupted
        // sleep, makes it return false.
        try {
            Log.d(TAG, "尝试WiFi连接方法1 - WifiNetworkSpecifier");

            // 检查当前WiFi状态
            if (isCurrentWifiMatched(ssid)
                    || (allowConnectedRebind && ssid.equals(mActiveDeviceWifiSsid) && mDeviceWifiNetwork != null)) {
                Log.d(TAG, "方法1 - 目标WiFi已处于连接状态: " + ssid);
                return true;
            }
            
            // 使用WifiNetworkSpecifier方式
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Log.e(TAG, "方法1失败: ConnectivityManager为空");
                return false;
            }
            
            // The old binding is released before a new request so the two do not overlap.
            if (allowConnectedRebind) {
                releaseDeviceWifiNetworkBinding();
            }

            // binding已释放但手机仍连着设备AP时，最多等待10秒让系统断开
            if (allowConnectedRebind && isCurrentWifiMatched(ssid)) {
                Log.w(TAG, "方法1 - 手机仍连着设备AP但binding已释放，等待系统断开后再请求");
                // Polls once per second for at most ten seconds and stops early once the phone
                // leaves the AP; if it never leaves, the request is still made.
                for (int wait = 0; wait < 10; wait++) {
                    Thread.sleep(1000L);
                    if (!isCurrentWifiMatched(ssid)) {
                        Log.d(TAG, "方法1 - 系统已断开设备AP，继续请求");
                        break;
                    }
                }
                if (isCurrentWifiMatched(ssid)) {
                    Log.w(TAG, "方法1 - 等待10秒后仍未断开设备AP，强制尝试请求");
                }
            }
            
            // The last argument is false on the first try and true on the retry; worst case adds
            // 1.5 s after up to 10 s of waiting.
            if (requestWifiNetworkSpecifier(connectivityManager, wifiManager, ssid, password, allowConnectedRebind, false)) {
                return true;
            }

            Log.d(TAG, "方法1 - 首次请求未命中，准备按隐藏热点重试: " + ssid);
            Thread.sleep(1500L);
            return requestWifiNetworkSpecifier(connectivityManager, wifiManager, ssid, password, allowConnectedRebind, true);
            
        } catch (Exception e) {
            Log.e(TAG, "方法1失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * WiFi连接方法2：传统 WifiConfiguration 方式
     */
    private boolean tryWifiConnectionMethod2(WifiManager wifiManager, String ssid, String password) {
        // Builds a WPA-PSK configuration; the SSID and key are wrapped in double quotes, the form
        // WifiConfiguration expects for plain-text values.
        try {
            Log.d(TAG, "尝试WiFi连接方法2 - WifiConfiguration");

            // 创建WiFi配置
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + password + "\"";
            
            // 设置网络状态
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            
            // 设置加密类型
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // RSN and WPA protocols with both TKIP and CCMP ciphers are allowed so the same
            // configuration can match either a WPA or a WPA2 access point.
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            
            // 隐藏网络设置
            wifiConfig.hiddenSSID = false;
            
            // 添加网络配置
            int netId = wifiManager.addNetwork(wifiConfig);
            Log.d(TAG, "方法2 - 添加网络配置结果 - netId: " + netId);
            
            // addNetwork returns -1 when the configuration is rejected, which ends this method
            // with false without trying to enable it.
            if (netId != -1) {
                return enableAndConnectToNetwork(wifiManager, netId, ssid);
            } else {
                return false;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "方法2失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * WiFi连接方法3：最简配置方式
     */
    private boolean tryWifiConnectionMethod3(WifiManager wifiManager, String ssid, String password) {
        // Same as method 2 but sets only the key management, leaving protocols and ciphers at
        // their defaults.
        try {
            Log.d(TAG, "尝试WiFi连接方法3 - 最简配置");

            // 创建最简WiFi配置
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + password + "\"";
            
            // 最简安全设置
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            
            // 不设置隐藏网络
            wifiConfig.hiddenSSID = false;
            
            // 添加网络配置
            int netId = wifiManager.addNetwork(wifiConfig);
            Log.d(TAG, "方法3 - 添加网络配置结果 - netId: " + netId);
            
            if (netId != -1) {
                return enableAndConnectToNetwork(wifiManager, netId, ssid);
            } else {
                return false;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "方法3失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Static forwarder so objects holding only the activity reference can invoke the private
     * action.
     */
    public static void invokeDismissPreparationDialog2(MainActivity activity) {
        activity.dismissPreparationDialogAction();
    }

    public static void invokeStartImageRecognitionWithPhotoProcess(MainActivity activity) {
        activity.startImageRecognitionWithPhotoProcessAction();
    }

    public static void invokeNavigateToVideoActivity(MainActivity activity) {
        activity.navigateToVideoActivity();
    }

    private void unregisterClassicBluetoothStatusReceiver() {
        // Retries and any pending refresh are cleared even when the receiver was never registered.
        classicBluetoothPendingRefreshRetries = 0;
        classicBluetoothEventRefreshHandler.removeCallbacks(classicBluetoothEventRefreshRunnable);
        if (!classicBluetoothReceiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(classicBluetoothStatusReceiver);
            // The flag is cleared only after a successful unregister; if unregisterReceiver
            // throws, it stays true.
            classicBluetoothReceiverRegistered = false;
            Log.d(TAG, "经典蓝牙状态广播注销成功");
        } catch (Exception e) {
            Log.e(TAG, "经典蓝牙状态广播注销失败: " + e.getMessage(), e);
        }
    }

    private void updateBleConnectionUI(boolean isConnected) {
        // Posted through runOnUiThread so callers on any thread can report BLE state.
        runOnUiThread(new FlagTaskRunnable(this, isConnected, 1));
    }

    /**
     * 更新经典蓝牙状态UI显示
     */
    private void updateClassicBluetoothStatusUI() {
        // Called before the view null check, so readiness UI refreshes even while the Bluetooth
        // views are missing.
        refreshConnectionReadinessUi();
        // UI控件未初始化时跳过
        if (tvClassicBluetoothState == null || ivClassicBluetoothStatus == null || ivClassicBluetoothArrow == null) {
            return;
        }
        
        // 检查当前设备的经典蓝牙连接状态
        BluetoothScoManager bluetoothManager = App.getInstance().getSystemBluetoothManager();
        boolean isClassicBluetoothConnected = isClassicBluetoothConnectedForCurrentDevice(bluetoothManager);
        
        // 更新经典蓝牙状态UI
        if (isClassicBluetoothConnected) {
            // Only the text and its colour change; green-style success colour for connected, gray
            // otherwise.
            tvClassicBluetoothState.setText("已连接");
            tvClassicBluetoothState.setTextColor(getResources().getColor(R.color.success));
        } else {
            tvClassicBluetoothState.setText("未连接");
            tvClassicBluetoothState.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    private void updateDeviceDialog(List<BluetoothDevice> devices) {
        // The device list is handed to the runnable and applied on the UI thread.
        runOnUiThread(new ArgTaskRunnable(this, 27, devices));
    }

    private void updatePreparationDialog(String title, String message) {
        runOnUiThread(() -> updatePreparationDialogAction());
    }

    public static void invokeShowCharacteristicsDialogChoice(MainActivity activity, DialogInterface dialog, int which) {
        activity.onCharacteristicsDialogClick(dialog, which);
    }

    public static void invokeDisableBleWifiProtection2(MainActivity activity) {
        activity.disableBleWifiProtectionAction();
    }

    public static List invokeParsePendingImportHandlesFromApi(MainActivity activity, String response) {
        return activity.parsePendingImportHandlesFromApi(response);
    }

    /**
     * 校验设备Wi-Fi是否可用：Wi-Fi连接到SSID + 设备API可达。
     * 仅返回原因字符串（可用时为null）。
     */
    private String validateDeviceWifiConnection(String expectedSsid) {
        // Fails on routing first; the API probe only runs once the phone is on the SSID or a
        // device network is active. A null result means usable.
        if (!isCurrentWifiMatched(expectedSsid) && !isDeviceWifiNetworkActive(expectedSsid)) {
            return "设备WiFi未连接到目标SSID";
        }
        if (!probeDeviceWifiApiReachable()) {
            return "设备WiFi已连接但设备API不可达";
        }
        return null;
    }

    private void validateDeviceWifiConnectionAsync(String expectedSsid, WifiValidationCallback callback) {
        // Starts a new thread per call so the blocking probe does not run on the caller's thread.
        new Thread(new WorkerTaskRunnable(5, this, expectedSsid, callback)).start();
    }

    public static void invokeOnCreateViewClickNineteen(MainActivity activity, View view) {
        activity.onCreateViewClickNineteen(view);
    }

    public static void invokeEnsureGlassesConnected(MainActivity activity) {
        activity.ensureGlassesConnectedAction();
    }

    public static void invokeResetMissingPacketRetransmissionState(MainActivity activity) {
        activity.resetMissingPacketRetransmissionState();
    }

    /**
     * 手机已处于目标AP状态时，不再重复connect，
     * 而是轮询等待当前连接流程的结果，再回调给上层。
     * 
     * @param expectedSsid 目标SSID
     * @param callback WiFi连接回调，接收连接结果
     */
    private void waitForExistingWifiConnectionResult(String expectedSsid, ChatCallback callback, boolean expectedMinimize) {
        // Without a callback there is no one to report to, so no polling is scheduled.
        if (callback == null) {
            return;
        }

        // One-element arrays let the runnable update its check count and repost itself through
        // pollRef; the first poll runs after 500 ms.
        int[] checkCount = new int[]{0};
        Runnable[] pollRef = new Runnable[1];
        pollRef[0] = new CacheResultRunnable(this, checkCount, expectedSsid, expectedMinimize, callback, commandHandler, pollRef);

        commandHandler.postDelayed(pollRef[0], 500L);
    }

    /**
     * 轮询检查WiFi恢复状态
     * @param attempt 当前尝试次数
     */
    private void waitForOriginalWifiRestored(int attempt) {
        // Success is declared as soon as the phone is back on the original SSID, whether or not
        // internet is ready.
        boolean originalWifiRestored = isCurrentWifiMatched(mOriginalWifiSsid);
        boolean internetReady = hasInternetNetwork();

        Log.d(TAG, "检查WiFi恢复状态 attempt=" + attempt
                + ", originalWifiRestored=" + originalWifiRestored
                + ", internetReady=" + internetReady
                + ", targetSsid=" + mOriginalWifiSsid);

        // WiFi已恢复到目标SSID（无论是否有互联网），立即结束
        if (originalWifiRestored) {
            finishWifiRestoreFlow(true, true);
            return;
        }

        // After attempt 12 (about 12 s of one-second polls) the flow ends as not restored,
        // reporting only whether some internet network is available.
        if (attempt >= 12) {
            finishWifiRestoreFlow(internetReady, false);
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new currentOrderNo.ErrorToastTask(attempt, 12, this), 1000L);
    }

    public static void invokeTriggerTakePhotoWithVoiceWakeFlow(MainActivity activity) {
        activity.triggerTakePhotoWithVoiceWakeFlowAction();
    }

    public static void invokeOnCreateViewClickSix(MainActivity activity, View view) {
        activity.onCreateViewClickSix(view);
    }

    public static void invokeResumeBleImportAfterReconnect(MainActivity activity) {
        activity.resumeBleImportAfterReconnectIfNeeded();
    }

    public static void invokeHandleServicesDiscovered2(MainActivity activity) {
        activity.handleServicesDiscoveredAction();
    }

    public static boolean invokeShowSettingsPopupItem(MenuItem item) {
        return onSettingsPopupItemClick(item);
    }

    public static void invokeSaveImageRecognitionResult(MainActivity activity, byte[] br) {
        activity.saveImageRecognitionResult(br);
    }

    public static void invokeUpdatePreparationDialog(MainActivity activity) {
        activity.updatePreparationDialogAction();
    }

    public static void invokeOnCreateViewClickThirteen(MainActivity activity, View view) {
        activity.onCreateViewClickThirteen(view);
    }

    public static void invokeScheduleClassicBluetoothStatusSync(MainActivity activity, String source) {
        activity.scheduleClassicBluetoothStatusSync(source);
    }
    
    /**
     * With cached credentials, first asks the device to turn its AP on, then delivers the
     * credentials once after 3 s; without them, schedules a different action after 2 s.
     */
    public void autoConnectToDeviceWifi() {
        if (mLastApSsid != null && mLastApPassword != null) {
            Log.d(TAG, "有缓存的AP信息，先确保设备AP已开启再连接 - SSID: " + mLastApSsid);
            sendWifiApControl(true);
            synchronized (mWifiApInfoDispatchLock) {
                // The key joins SSID and password with a newline, e.g. SSID "A" and password "B"
                // give "A\nB", so a change in either counts as new credentials.
                if (mLastDeliveredApInfoKey != null
                        && mLastDeliveredApInfoKey.equals(mLastApSsid + "\n" + mLastApPassword)) {
                    Log.d(TAG, "缓存AP信息已通过dispatchWifiApInfoIfReady分发过，不再重复触发回调");
                    return;
                }
                // Recorded before the callback check, so these credentials will not be delivered
                // again by this method.
                mLastDeliveredApInfoKey = mLastApSsid + "\n" + mLastApPassword;
            }
            if (mWifiApInfoCallback != null) {
                Log.d(TAG, "触发缓存AP信息回调（延迟3秒，等待设备AP启动）");
                new Handler(Looper.getMainLooper()).postDelayed(
                    new MainActionRunnable(this, 25), 3000L);
            } else {
                Log.e(TAG, "WiFi AP信息回调未设置，无法自动连接");
            }
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 26), 2000L);
        }
    }

    private GestureDetector gestureDetector;

    /**
     * 分发触摸事件，先交给手势检测器处理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first, but its result is ignored, so normal dispatch
        // always continues.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 强制重置WiFi连接状态并释放设备WiFi网络绑定
     */
    public void forceResetWifiConnectionState() {
        // State is cleared under the lock, while the network binding is released after leaving it.
        synchronized (mWifiConnectionStateLock) {
            mWifiConnectionInProgress = false;
            mConnectingWifiSsid = null;
        }
        releaseDeviceWifiNetworkBinding();
        Log.d(TAG, "已强制重置WiFi连接状态");
    }
    
    /**
     * 获取上一次的AP SSID
     */
    public String getLastApSsid() {
        return mLastApSsid;
    }
    
    /**
     * 获取上一次的AP密码
     */
    public String getLastApPassword() {
        return mLastApPassword;
    }
    
    /**
     * 判断当前是否已连接到目标设备的Wi-Fi SSID，或设备WiFi网络处于活动状态。
     */
    public boolean isDeviceWifiRouteReady(String ssid) {
        // True if either the phone's current Wi-Fi matches or a device network for this SSID is
        // active.
        return isCurrentWifiMatched(ssid) || isDeviceWifiNetworkActive(ssid);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Independent ifs rather than else-if, so each type check runs for every attached
        // fragment.
        if (fragment instanceof VideoFragment) {
            videoFragment = (VideoFragment) fragment;
        }
        if (fragment instanceof VlcVideoFragment) {
            vlcVideoFragment = (VlcVideoFragment) fragment;
        }
        if (fragment instanceof FileFragment) {
            fileFragment = (FileFragment) fragment;
            // An attached FileFragment is also registered with App and given the latest operation
            // API if one is known.
            App.getInstance().setActiveFileFragment(fileFragment);
            if (mLatestWifiOperationApi != null && !mLatestWifiOperationApi.isEmpty()) {
                fileFragment.updateWifiOperationApi(mLatestWifiOperationApi);
            }
        }
        if (fragment instanceof BleAudioFragment) {
            bleAudioFragment = (BleAudioFragment) fragment;
            Log.d(TAG, "BLEAudioFragment引用已设置");
        }
    }

    @Override
    public void onBackPressed() {
        // 标记为应用内返回
        isNavigatingWithinApp = true;

        goBackToDeviceSelect();
    }

}
