/*
 * Runs the main screen's navigation to the image-recognition page, its device title driven by BLE
 * state, and its Wi-Fi connection flow. connectToWifi checks its arguments and permissions first.
 * It then skips the work when the target network is already usable, reuses or refuses a connection
 * attempt that is already running, backs up the current Wi-Fi and raises switch guards for device
 * binding, and finally starts WifiConnectThread. updateDeviceNameFromBluetooth reads the
 * wifiSwitching flag on bleConnectionManager, so a title refresh during a device Wi-Fi switch
 * leaves the shown name alone unless the caller allows it.
 *
 * Connects a Bluetooth LE device to the phone's Wi-Fi and media screens from one activity. BLE
 * commands wait in a first-in-first-out queue and are sent one at a time. A file import over BLE
 * finishes through a dispatch that runs once per file and then retries, fails or advances the
 * import in the active FileFragment. Access-point credentials from the device are passed on only
 * once per distinct pair, either to a callback or straight into a Wi-Fi connection. Queue,
 * transfer and dialog state is driven through main-looper handlers, while Wi-Fi attempt and
 * AP-info state each have their own lock object.
 *
 * Part of the main activity, covering the phone-to-glasses WiFi hand-off, device disk-capacity
 * lookup, and BLE file-import interruption handling. A WiFi switch goes through a permission gate,
 * then joins a single network by disabling all others and polling until the SSID appears.
 * `finishWifiRestoreFlow` later clears the WebSocket switching flag and restores dialog
 * suppression and BLE protection. `mWifiConnectionStateLock` guards both the
 * connection-in-progress fields and the disk-capacity throttle fields. Capacity values are found
 * by a depth-first search of a JSON tree or by a regex over plain text. The static `dispatch*`
 * methods only forward to instance methods.
 *
 * Links the activity to a BLE device, tracks BLE file transfers and their recovery, and collects
 * the device's Wi-Fi access point credentials. Service discovery finds the target service, turns
 * on notifications for the read characteristic and stores the write characteristic in the App
 * singleton; later actions are then posted to commandHandler. The transfer end and interruption
 * paths share the file handle fields, the retransmission state and the end-dispatched flag, so a
 * reset has to clear them together. AP credentials are requested with timed retries on the main
 * looper. A dedicated lock keeps the Wi-Fi connection flag and the target SSID consistent with
 * each other.
 *
 * Runs the main screen's links to the glasses: it joins the device Wi-Fi, fetches data from the
 * device over HTTP, re-reads BLE connection state after delays, and resends missing file packets
 * over BLE. Blocking work such as Wi-Fi attempts and HTTP requests is written to run off the main
 * thread, and results come back through runOnUiThread so callbacks and UI updates run on the main
 * thread. Missing-packet resending is steered by shared fields: a round number, an in-progress
 * flag, a file handle and an end-dispatched flag. Every batch re-reads these fields before it
 * sends anything. Button handlers only forward to navigation or feature-start methods.
 *
 * Runs the main screen's BLE workflow: scanning and picking glasses, connecting, choosing a
 * characteristic and sending hex commands through the shared BleCommandSender queue. It also runs
 * live-video preparation, which turns on the device hotspot, waits, then keeps asking for the
 * hotspot SSID and password until both arrive. For BLE file imports, a main-looper handler checks
 * every 2 seconds for a stalled transfer. A missing-packet loop checks each retransmission round
 * and ends the transfer once. Delayed preparation callbacks first read VideoPreparationManager's
 * cancelled flag, so they stop once the user cancels.
 *
 * Drives the main glasses screen. It shows one-off dialogs for missing audio and for speech-model
 * download, opens the album and video screens, and toggles manual Azure recognition by sending
 * intents to VoiceWakeForegroundService. It starts classic Bluetooth connection from a status
 * click and parses loosely formatted device WiFi API replies: capacity URLs, byte sizes, hex
 * strings and handle lists. mLatestWifiOperationApi supplies the base for relative capacity URLs,
 * and mDeviceWifiNetwork pins the reachability probe to the device network. The two dialog fields
 * stop a second copy of a dialog from being stacked over one already showing.
 *
 * Keeps the app's link to an external device and the phone's Wi-Fi in step with each other.
 * Connection readiness is shown through the status text and audio warning banner, and a classic
 * Bluetooth status receiver is registered once. The activity moves the process onto the device's
 * Wi-Fi hotspot and can later unbind it or rejoin the saved original network. Live-video
 * preparation polls the device for its AP info through delayed tasks on commandHandler. Three
 * main-looper handlers keep command, retransmit and transfer-state tasks apart, so each reset
 * method can clear only its own group with removeCallbacksAndMessages(null).
 *
 * Coordinates a BLE-connected device from the main screen. It keeps a queue of BLE writes that are
 * sent one at a time, holds Wi-Fi credentials until they can be connected, and saves images and
 * file entries the device delivers. It also restores an interrupted file import after a reconnect,
 * and runs main-looper handlers for classic-Bluetooth status retries, an idle watchdog for file
 * transfers and delayed checks of retransmission rounds. Most BLE and transfer state is shared
 * through the App singleton rather than held here.
 *
 * Drives the main screen of a BLE glasses companion app. It checks runtime permissions and
 * Bluetooth state, then scans into a device-list dialog. For a connected device it lists GATT
 * services and characteristics so raw hex commands can be sent, and it opens feature activities
 * only after a connection check. Live video preparation shows a progress dialog, sends noise and
 * Wi-Fi AP control commands, and schedules its next step on the main-looper commandHandler.
 * Missing-packet retransmission keeps its round count, in-progress flag and handles in fields
 * shared with the batch dispatcher. The static forwarders let helper classes reach private
 * instance methods.
 *
 * Hosts the glasses app's audio, file and video fragments and coordinates BLE camera commands,
 * classic Bluetooth status display and joining the phone to the device's Wi-Fi access point.
 * Cached AP credentials in mLastApSsid and mLastApPassword feed autoConnectToDeviceWifi, which
 * guards against delivering the same credentials twice through mLastDeliveredApInfoKey under
 * mWifiApInfoDispatchLock. Joining uses one of three strategies: a WifiNetworkSpecifier request
 * with a hidden-network retry, or two WifiConfiguration variants. Delayed and polling work is
 * posted to main-looper handlers, while blocking checks run on a new thread. The static invoke*
 * methods forward to instance methods so helper runnables and listeners can reach them.
 *
 * Main home screen for a Bluetooth LE device. On creation it registers itself with the App
 * singleton and borrows the shared BLE connection manager. If a link already exists it handles or
 * discovers GATT services, and it routes every button through ActionClickListener with an integer
 * action code. onResume re-syncs whatever may have changed while the screen was hidden: a pending
 * rescan, restoring the phone's original WiFi, connection status, the classic Bluetooth receiver
 * and the speech-switch countdown. onPause and onDestroy undo those registrations. Outgoing device
 * commands are built as little-endian frames with a checksum and queued as BleCommand objects.
 *
 * Builds binary request packets for a Bluetooth LE device and hands each one, wrapped in a
 * BleCommand with a command code and a readable label, to addCommandToQueue instead of writing it
 * directly. Most senders first fetch the write characteristic from App only to confirm a link
 * exists, and return without queuing when it is null. Fixed one-byte-payload packets are assembled
 * by hand in a ByteBuffer, while plain requests are delegated to HexUtil builders. Every packet
 * draws from the shared sequence counter through getSequenceNumber. The voice-triggered entry
 * points and the audio decoding switches move work onto the main looper and update shared flags.
 */
package com.pelverex.ai;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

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
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionTask;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.VideoPreparationManager;
import java.net.URL;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import android.Manifest;
import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.pelverex.ai.service.DiagnosticLog;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.ConnectionState;
import compat.PermissionChecker;
import files.FileFragmentTask;
import java.util.Locale;
import logging.AppLogger;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.net.NetworkCapabilities;
import android.view.MotionEvent;
import android.view.ViewGroup;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.LogHelper;
import permission.PermissionCheckerCompat;
import com.pelverex.ai.service.BleCommand;
import com.pelverex.ai.service.CharacteristicWriteTask;
import com.pelverex.ai.service.HexUtil;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.pelverex.ai.util.BleScanStatus;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.widget.Toast;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import L4.ComponentHolder;
import java.util.Arrays;
import java.util.LinkedHashSet;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import androidx.annotation.Nullable;
import com.pelverex.ai.AudioFragmentTask;
import app.callbacks.BackgroundTask;
import app.ble2.ActionRunnable;
import app.ui.dispatch.DispatchTask;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.service.BleCallback;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuInflater;
import android.widget.ListView;
import android.widget.PopupMenu;
import app.ai.assist.ReportCallback;
import app.dispatch2.MultiCallback;
import android.view.GestureDetector;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import com.pelverex.ai.service.CheckoutQueueManager;
import strings.StringConcat;

/**
 * 主页面
 *
 * Holds all connection, import and Wi-Fi state as instance fields, so every helper below reads and
 * writes the same activity-wide state.
 *
 * 主界面Activity
 *
 * 主Activity
 */
public class MainActivity extends androidx.appcompat.app.BaseActivity {

    private BleCallback bleConnectionCallback;

    // 蓝牙状态UI控件
    private LinearLayout layoutClassicBluetoothStatus;
    /**
     * These views are null-checked in updateClassicBluetoothStatusUI, which returns early until
     * all three are set.
     */
    private ImageView ivClassicBluetoothStatus;
    // 经典蓝牙状态UI控件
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
    // SwitchCompat 实例
    private SwitchCompat switchAzureManual;
    private TextView tvAzureManualStatus;
    private View btnAzureManualActivate;

    // 对话框
    private AlertDialog audioNotReadyDialog;
    private AlertDialog characteristicDialog;
    private boolean showCharacteristicsOnConnect;
    private AlertDialog deviceDialog;
    private AlertDialog modelDownloadDialog;
    // 视频录制准备弹窗
    /**
     * Dismissed by dismissPreparationDialogOnUi, and only while it is showing.
     */
    private AlertDialog preparationDialog;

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
     *
     * 语音拍照后可导入文件数刷新的各次延迟。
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
    /**
     * These three UUIDs must match the device's GATT layout. handleServicesDiscovered disconnects
     * when the service or the write characteristic cannot be found.
     */
    private static final UUID TARGET_SERVICE_UUID = UUID.fromString("01000100-0000-2000-8000-009078563412");
    private static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("02000200-0000-2000-8000-009178563412");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("03000300-0000-2000-8000-009278563412");

    // ==================== 音频传输相关 ====================
    /**
     * A new instance is made on every setupConnectionCallbacks call; the watchdog reads its
     * completedCount and the photo-deferral check reads isComplete.
     *
     * Its completedCount is snapshotted at the start of each retry round into
     * mMissingPacketRetryRoundStartReceivedCount.
     */
    private PieceTracker fileUploadManager;

    // 连接管理器

    // 组件引用
    /**
     * Its isConnected result drives the BLE status UI, the delayed rechecks and the photo-transfer
     * grace timeout.
     */
    private BleConnectionManager bleConnectionManager;

    private BleScanner bleScanner;

    // 设备扫描与特征值列表
    private ArrayAdapter<String> deviceAdapter;
    private ArrayAdapter<String> charAdapter;
    /**
     * Positions here match deviceStrings while devices are listed, so a dialog click index maps
     * straight to a device.
     *
     * foundDevices and deviceStrings are not index-aligned at scan start, because deviceStrings
     * begins with a placeholder row while foundDevices is empty.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Holds only the characteristics, in the order their "  ➤ 特征:" rows appear in charStrings,
     * which also contains non-characteristic rows.
     *
     * charStrings also holds one header row per service, so its positions do not match
     * availableCharacteristics; one service with two characteristics gives 3 rows but only 2
     * characteristics.
     */
    private List<BluetoothGattCharacteristic> availableCharacteristics = new ArrayList<>();
    private List<String> deviceStrings = new ArrayList<>();
    private List<String> charStrings = new ArrayList<>();
    // 序列号计数器
    private int sequenceNumber = 0;

    // 经典蓝牙相关
    /**
     * This Handler is bound to the main Looper, so anything it posts runs on the UI thread and may
     * touch views directly.
     *
     * Bound to the main looper, so the refresh runnable always runs on the UI thread.
     */
    private final Handler classicBluetoothEventRefreshHandler = new Handler(Looper.getMainLooper());

    /**
     * Number of refresh attempts left; scheduleClassicBluetoothStatusSync resets it to 5.
     *
     * Reset to zero whenever the status receiver is unregistered.
     */
    private int classicBluetoothPendingRefreshRetries = 0;
    /**
     * A single shared instance, so removeCallbacks can find and drop an already queued refresh.
     *
     * Kept as a single instance because removeCallbacks matches by identity; a fresh method
     * reference would not cancel an earlier post.
     */
    private final Runnable classicBluetoothEventRefreshRunnable = new MainActivityTask(this, 0);
    // 经典蓝牙状态广播接收器
    /**
     * Set only after registerReceiver succeeds, so repeat calls are no-ops and a failed
     * registration is tried again on the next call.
     */
    private boolean classicBluetoothReceiverRegistered = false;
    // 蓝牙状态广播接收器

    /**
     * Paired with classicBluetoothReceiverRegistered so unregistering is skipped when the receiver
     * was never registered.
     */
    private final BroadcastReceiver classicBluetoothStatusReceiver = new DispatchingReceiver(this, 6);
    
    // AP 信息分发锁
    /**
     * Guards mLastApSsid, mLastApPassword, mLastDeliveredApInfoKey and mWifiApInfoCallback while
     * dispatchWifiApInfoIfReady takes its snapshot.
     *
     * Makes the compare-and-set of mLastDeliveredApInfoKey atomic, so two callers cannot both
     * treat the same credentials as new.
     *
     * Guards the three AP info fields so a reset clears them as one step.
     */
    private final Object mWifiApInfoDispatchLock = new Object();

    private String mConnectingWifiSsid;
    /**
     * Holds the ssid, a newline and the password of the last pair delivered, so the same pair is
     * never delivered twice.
     *
     * 最近一次分发给 mWifiApInfoCallback 的 SSID\nPassword 键。
     *
     * Both reset methods clear this; resetWifiApInfoDeliveryKey clears only this field and keeps
     * the stored SSID and password.
     */
    private String mLastDeliveredApInfoKey;
    // WiFi连接相关变量
    // 保存最近收到的WiFi连接命令信息
    /**
     * Latest AP credentials from the device; both must be non-null before
     * dispatchWifiApInfoIfReady does anything.
     */
    String mLastApSsid;
    /**
     * autoConnectToDeviceWifi takes the cached path only when both this and mLastApSsid are
     * non-null.
     */
    String mLastApPassword;
    // WiFi AP信息回调类型
    // WiFi AP信息回调
    /**
     * When null, autoConnectToDeviceWifi logs an error instead of scheduling the delayed delivery.
     */
    private ResultCallback mWifiApInfoCallback;
    // 原始WiFi信息备份
    // ==================== WiFi状态恢复相关 ====================
    /**
     * 原始WiFi SSID，用于断开热点后恢复原WiFi连接
     */
    // 保存原始WiFi SSID（用于后续恢复）
    // 保存原WiFi连接信息
    /**
     * Stays null with network id -1 until saveCurrentWifiInfo sees a usable SSID that is not the
     * device's own network.
     */
    private String mOriginalWifiSsid = null;
    // 原WiFi恢复失败提示是否已显示
    /**
     * Cleared at the start of every restoreOriginalWifiAndReconnect call, so each restore attempt
     * starts with the prompt not yet shown.
     */
    private boolean mWifiRestoreFailurePromptShown = false;
    // 保存连接密码
    private String mOriginalWifiPassword = null;

    // 蓝牙数据接收缓冲区
    private final byte[] mBleReceiveBuffer = new byte[32768];
    private int mBleReceiveBufferLen = 0;

    // 原始WiFi网络ID
    // 保存原网络ID（Android 10以下）
    /**
     * -1 means no id was recorded; the lookup then relies on the SSID match against
     * mOriginalWifiSsid.
     */
    private int mOriginalWifiNetworkId = -1;

    // WiFi连接保护
    // WiFi连接互斥锁
    // WiFi连接状态锁
    /**
     * Guards `mWifiConnectionInProgress`, `mConnectingWifiSsid` and the disk-capacity throttle
     * fields, which are touched from background threads.
     *
     * Guards mWifiConnectionInProgress and mConnectingWifiSsid so that a reader sees both values
     * from the same update.
     *
     * Separate from the AP info lock; guards only the in-progress flag and the SSID being
     * connected.
     */
    private final Object mWifiConnectionStateLock = new Object();
    /**
     * Set only inside beginWifiConnectionAttempt under mWifiConnectionStateLock; while it is true
     * every new attempt is refused.
     *
     * This flag and mConnectingWifiSsid are guarded by mWifiConnectionStateLock;
     * forceResetWifiConnectionState clears both.
     */
    private boolean mWifiConnectionInProgress = false;
    // 标记是否需要在返回时恢复原WiFi
    // WiFi恢复相关
    private boolean mNeedRestoreWifi = false;  // 是否需要恢复原始WiFi连接
    /**
     * Set before leaving for the system scan settings screen.
     *
     * One-shot flag: onResume clears it, then starts a Bluetooth search only if the activity is
     * not finishing or destroyed.
     */
    private boolean pendingRescanAfterSettings = false; // 返回后是否继续扫描
    /**
     * Copied by resumePendingWifiConnection and passed on to connectToWifi as its device-status
     * flag.
     */
    private boolean mPendingDeviceWifiRequest;
    /**
     * Held until resumePendingWifiConnection runs; the connection is retried only if both SSID and
     * password are non-null at that point.
     */
    private String mPendingWifiSsid;
    private String mPendingWifiPassword;
    /**
     * Pending connection data cached while permissions are requested; `failPendingWifiConnection`
     * reads both fields before clearing them.
     */
    private ChatCallback mPendingWifiConnectionCallback;
    /**
     * When non-null, the original-image download is opened through this network instead of the
     * default route.
     *
     * When non-null, probe connections are opened through this Network instead of the default
     * route.
     *
     * 当前绑定进程的设备WiFi网络
     *
     * Together with mActiveDeviceWifiSsid, lets method 1 treat a still-bound network for the same
     * SSID as already connected when rebinding is allowed.
     */
    private Network mDeviceWifiNetwork;
    // 设备Wi-Fi锁定相关
    /**
     * 当前活跃的设备WiFi SSID（配套 mDeviceWifiNetwork 使用）
     */
    private String mActiveDeviceWifiSsid;

    /**
     * 当前注册的设备WiFi网络回调（用于 unregisterNetworkCallback）
     */
    private ConnectivityManager.NetworkCallback mDeviceWifiNetworkCallback;

    /**
     * Last URL and time of a disk-capacity fetch; read and written only under
     * `mWifiConnectionStateLock` to throttle repeated fetches of the same address.
     */
    private String mLastDiskCapacityApi;

    private long mLastDiskCapacityFetchAtMs;

    /**
     * Only read as the source of the base URL that relative capacity paths are appended to.
     *
     * Forwarded to a FileFragment when it attaches, but only if non-null and non-empty.
     */
    private String mLatestWifiOperationApi;

    // 命令队列系统
    // BLE命令队列管理器
    // 蓝牙命令顺序执行队列
    private Queue<BleCommand> commandQueue = new LinkedList<>();
    /**
     * Checked by addCommandToQueue, so a new command starts sending only when no send is already
     * running.
     *
     * True while the queue is being worked through; it returns to false when the queue is empty or
     * the link is found to be down.
     */
    private boolean isCommandSending = false;
    // BLE命令处理
    // 声明 Handler 实例，最好在 Activity 销毁时移除所有消息
    // 控制发送命令的Handler
    /**
     * Like the other handlers here, it uses the main Looper, so its callbacks run one at a time on
     * the UI thread.
     *
     * These handlers all post to the main looper, so delayed work runs on the UI thread in order
     * with the rest of the activity code.
     *
     * Bound to the main looper, so the discovery follow-ups and the deferred interrupt runnable
     * run on the UI thread, alongside the fields they touch.
     *
     * 命令发送 Handler
     *
     * Runs its posts on the UI thread; both the battery poll and the video-preparation follow-up
     * step are queued here.
     *
     * Runs the photo-count refresh attempts and the Wi-Fi result polling on the main thread.
     */
    private final Handler commandHandler = new Handler(Looper.getMainLooper());

    // ==================== 录音模块相关 ====================
    /** 传输后丢包补发调度 Handler */
    private final Handler fileRetransmitHandler = new Handler(Looper.getMainLooper());

    private FileFragment fileFragment;

    private VideoFragment videoFragment;

    private VlcVideoFragment vlcVideoFragment;

    /**
     * Fragment references stay null until onAttachFragment assigns them for the matching fragment
     * type.
     */
    private BleAudioFragment bleAudioFragment;
    private WifiConnectFragment channelFragment;

    private final Runnable batteryPollRunnable = new MainActivityTask(this, 1);


    /**
     * Posted again by checkFileTransferIdle every 2000 ms; the chain stops whenever that method
     * returns before its final post.
     *
     * Kept so the pending watchdog can be removed before a new one is posted.
     */
    private Runnable mFileTransferIdleRunnable;

    /**
     * Non-null only while a deferred interrupt is waiting on commandHandler. The runnable clears
     * the field before it does its work.
     *
     * Reset to null whenever the grace timeout runs, whichever branch it takes.
     */
    private Runnable mPendingPhotoTransferInterruptRunnable;

    /**
     * Marks the live retry round; a batch call carrying any other round returns without sending,
     * so calls left over from an abandoned round do nothing.
     *
     * Compared with the round passed to verifyMissingPacketRound so stale scheduled checks are
     * dropped, and capped at 5 before the transfer is ended as incomplete.
     *
     * 当前丢包补发轮次
     *
     * Retry state for one missing-packet transfer. The round counter is capped at 5 by
     * startMissingPacketRetransmission, and the flag blocks a new round while one is in flight.
     */
    private int mMissingPacketRetryRound = 0;

    /**
     * Must be true for any batch to send; it is cleared when BLE is found not ready during a
     * retry.
     *
     * 是否正在执行丢包补发
     */
    private boolean mMissingPacketRetryInProgress = false;

    /**
     * The file handles are single bytes and 0 means no handle. handleUploadFileEndInternal skips
     * any zero candidate, and the logs mask with 0xff so that values above 127 print unsigned.
     *
     * File handle byte written into every 0x0C04 resend request and shown in its log.
     *
     * 当前丢包补发的句柄
     */
    private byte mMissingPacketRetryHandle = 0;

    // 文件传输相关
    // 当前传输文件的句柄
    private byte mCurrentTransferFileHandle = 0;

    // 最后一次有效的文件传输句柄
    /**
     * Updated only when a retry round starts with a nonzero handle, so it keeps the last such
     * handle across rounds that pass 0.
     *
     * Written only when a non-zero handle is sent, so a later transfer started with handle 0
     * leaves the previous real handle here.
     */
    private byte mLastValidTransferFileHandle = 0;

    /**
     * Baseline received count for the current round, raised when new replies arrive so later
     * checks can tell whether anything more came in.
     *
     * 当前丢包补发轮次开始时已收到的包数
     */
    private int mMissingPacketRetryRoundStartReceivedCount = 0;

    // 结束fileTransfer、强制重试时间
    /**
     * Reset to false when an import is interrupted, so the end of the resumed transfer can be
     * dispatched again.
     *
     * Both interruption cleanup paths set this back to false, together with the retransmission
     * state.
     *
     * Once true, retry batches stop at their first check, even if the in-progress flag is still
     * set.
     *
     * Guards the end path: once set, idle polling and round verification stop.
     *
     * 当前文件是否已经下发过传输结束命令
     */
    private boolean mCurrentFileTransferEndDispatched = false;

    /**
     * Counts the 250 ms retries in dispatchBleImportTransferEndOnce while no FileFragment is
     * found; ten is the cap.
     *
     * 等待传输结束确认的重试轮数
     */
    private int mPendingTransferEndRetryCount = 0;

    // 文件传输状态监控
    /**
     * Holds delayed transfer-state tasks; resetFileTransferState drops all of them at once.
     */
    private final Handler fileTransferStateHandler = new Handler(Looper.getMainLooper());

    // 记录上一次收到的包数量，用于判断传输是否在正常推进
    /**
     * Baseline packet count, taken when the idle watchdog is armed, to compare later progress
     * against.
     */
    private int mLastReceivedPacketCount = 0;

    // 空闲检查次数（每次2秒），超过阈值视为卡死
    private int mIdleCheckCount = 0;

    // 音频处理相关
    /**
     * Starts false, so processAudioData drops every buffer until this is set true.
     */
    private boolean isAudioDecodingActive = false;
    /**
     * 标记是否为应用内导航（如返回设备选择页）
     *
     * Set before finish() when moving to DeviceSelectActivity, so onDestroy keeps the shared
     * Bluetooth manager and the App's main-activity reference.
     */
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

                    callback.onWifiConnectFailed(ssid, "其他WiFi连接流程进行中，请稍后重试");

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
        tvBatteryInfo = (TextView) findViewById(R.id.tv_battery_info);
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
            bleConnectionManager.wifiSwitching = false;
            BleConnectionTask protectionTask = bleConnectionManager.wifiGuardTask;
            if (protectionTask != null) {
                bleConnectionManager.mainHandler.removeCallbacks(protectionTask);
                bleConnectionManager.wifiGuardTask = null;
            }
            Log.d("BLEConnectionManager", "WiFi切换保护已禁用");
            Log.d("MainActivity", "已调用disableWifiSwitchProtection");

                        // Automatic BLE switching is re-enabled only after 2000 ms, giving the
                        // Wi-Fi change time to settle first.
                        new Handler(Looper.getMainLooper()).postDelayed(this::refreshBleConnectionStateAfterDelay, 2000);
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
            if (wifiManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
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
        runOnUiThread(this::dismissPreparationDialogOnUi);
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
                    BleCommandSender.startFileFetch(fileFragment.currentHandle);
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
        ResultCallback callback;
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
            callback.onResult(ssid, password);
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
            callback.onWifiConnected(ssid);
            return;
        }
        validateDeviceWifiConnectionAsync(ssid, (WifiValidationCallback) (valid, detail) -> postWifiValidationResult(ssid, callback, valid, detail));
    }

    /**
     * Refuses to start while a preparation is running or after a cancel. Otherwise it stores the
     * two texts and the listener, resets every state flag, and runs startPreparation on a new
     * thread.
     */
    private void doStartPreparation(String posText, String negText) {
        VideoPreparationManager videoPreparationManager = VideoPreparationManager.getInstance();
        MainScanCallback preparationListener = new MainScanCallback(this);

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
        new Thread(videoPreparationManager::initVlc).start();
    }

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            }
        } else if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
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
            AppUtils.showPermissionRationale(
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
        activity.onSpeakDoubleClick(view);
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
            mPendingWifiConnectionCallback.onWifiConnectFailed(mPendingWifiSsid, reason);
        }
    }

    void fetchAndLogDiskCapacity(String apiUrl) {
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
        activity.showWifiRestoreFailedDialog();
    }

    public static void dispatchVideoPreparationWifiInfoRequest(MainActivity activity) {
        activity.requestWifiInfoIfActive();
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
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
        activity.onAzureActivateClick(view);
    }

    public static void dispatchInterruptedImageTransferPolicy(MainActivity activity, String reason) {
        activity.handleInterruptedImageTransferWithPolicy(reason);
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
            if (fileUploadManager != null && fileUploadManager.isComplete()) {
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


    private boolean isImportRelatedCommand(int commandId) {
        // Matches a fixed set of command IDs whose hex forms are noted alongside. Any other ID
        // returns false.
        return commandId == 3073 // 0xC01
                || commandId == 3076 // 0xC04
                || commandId == 3077 // 0xC05
                || commandId == 2315 // 0x90B
                || commandId == 2316 // 0x90C
                || commandId == 2317 // 0x90D
                || commandId == 2318 // 0x90E
                || commandId == 2326; // 0x916
    }

    private boolean isReconnectRelatedBleError(String errorMsg) {
        if (errorMsg == null) {
            return false;
        }
        // Matches substrings of the Chinese error text: reconnecting, connection error and
        // connection timeout. If that wording changes where the errors are produced, this check
        // stops matching. A null message is never a reconnect error.
        return errorMsg.contains("正在重连")
                || errorMsg.contains("连接错误")
                || errorMsg.contains("连接超时");
    }

    private boolean isDeviceWifiSsid(String ssid) {
        // "<unknown ssid>" is the placeholder Android reports when the real SSID is hidden from
        // the app, so it is rejected like null or empty. For example, "LED_01" passes on its
        // prefix, and any name containing "192.168.96" also passes.
        return ssid != null
                && !ssid.isEmpty()
                && !"<unknown ssid>".equals(ssid)
                && (ssid.startsWith("LED") || ssid.startsWith("EchoEye") || ssid.contains("192.168.96"));
    }

    private boolean isDeviceWifiNetworkActive(String ssid) {
        // A matching name alone is not enough; a Network object must also be held for that SSID.
        return ssid != null
                && ssid.equals(mActiveDeviceWifiSsid)
                && mDeviceWifiNetwork != null;
    }

    private boolean isCurrentWifiMatched(String targetSsid) {
        if (targetSsid == null || targetSsid.isEmpty()) {
            return false;
        }
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getSSID() == null) {
                return false;
            }
            String ssid = wifiInfo.getSSID();
            // getConnectionInfo returns the SSID in quotes, for example "\"LED_01\"", which
            // becomes LED_01 before it is compared.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return targetSsid.equals(ssid);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("检查当前WiFi失败: "), "MainActivity");
            return false;
        }
    }

    private boolean hasInternetNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Both INTERNET and VALIDATED are required, so a network that declares internet access
            // but has not passed validation counts as having none.
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("检查网络能力失败: "), "MainActivity");
            return false;
        }
    }

    private boolean hasDeviceWifiConnectPermissions() {
        // From Android 13 on, connecting to nearby Wi-Fi is gated by NEARBY_WIFI_DEVICES. Older
        // releases use fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionCheckerCompat.checkPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return PermissionCheckerCompat.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isWifiConnectionInProgressForSsid(String ssid) {
        // Both fields are read under the same lock, so the flag and the SSID cannot come from
        // different connection attempts.
        synchronized (mWifiConnectionStateLock) {
            return mWifiConnectionInProgress
                    && ssid != null
                    && ssid.equals(mConnectingWifiSsid);
        }
    }

    private boolean isClassicBluetoothConnectedForCurrentDevice(BluetoothScoManager scoManager) {
        if (scoManager == null) {
            return false;
        }

        BluetoothDevice device = getCurrentTargetBluetoothDevice();
        if (device == null) {
            return false;
        }

        // An empty address counts as unknown, so the SCO manager is never queried with it.
        String address = getSafeBluetoothAddress(device);
        if (address.isEmpty()) {
            return false;
        }

        return scoManager.isDeviceConnectedWithCacheCheck(address);
    }

    private boolean isBleImportInProgress() {
        FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
        return activeFileFragment != null && activeFileFragment.isImportMode;
    }

    private boolean isBleReadyForCommand() {
        // Short-circuit order matters: with a null manager nothing is called, and
        // refreshConnectionState runs before isReady. The write characteristic is only present
        // once handleServicesDiscovered has stored it.
        return bleConnectionManager != null
                && bleConnectionManager.refreshConnectionState()
                && bleConnectionManager.isReady()
                && App.getInstance().getWriteCharacteristic() != null;
    }

    private void handleServicesDiscovered(List<BluetoothGattService> services) {
        Log.d("MainActivity", "发现 " + services.size() + " 个服务");

        // The gatt can be cleared between the discovery callback and this handler, so it is
        // re-read and checked here.
        BluetoothGatt gatt = bleConnectionManager.gatt;
        if (gatt == null) {
            Log.e("MainActivity", "GATT连接已断开，无法获取服务");
            return;
        }

        BluetoothGattService targetService = gatt.getService(TARGET_SERVICE_UUID);
        if (targetService == null) {
            Log.e("MainActivity", "未找到目标服务: " + TARGET_SERVICE_UUID);
            // A device without the target service cannot be used, so the link is dropped instead
            // of being left half set up.
            bleConnectionManager.disconnect();
            return;
        }

        // 获取READ特征值
        BluetoothGattCharacteristic readCharacteristic = targetService.getCharacteristic(READ_CHARACTERISTIC_UUID);
        if (readCharacteristic != null) {
            Log.d("MainActivity", "找到READ特征值: " + READ_CHARACTERISTIC_UUID);
            // 启用Notify接收数据
            bleConnectionManager.enableNotification(readCharacteristic);

            // On Android 12 and later, reading requires BLUETOOTH_CONNECT. Returning here also
            // skips storing the write characteristic, so isBleReadyForCommand stays false until
            // discovery runs again with the permission granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionCheckerCompat.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // 读取一次数据
            if (bleConnectionManager.gatt != null) {
                bleConnectionManager.gatt.readCharacteristic(readCharacteristic);
            }
        }

        // 获取WRITE特征值
        BluetoothGattCharacteristic writeCharacteristic = targetService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        if (writeCharacteristic != null) {
            Log.d("MainActivity", "找到WRITE特征值: " + WRITE_CHARACTERISTIC_UUID);
            // 保存WRITE特征值
            App.getInstance().setWriteCharacteristic(writeCharacteristic);

            // 检查是否需要自动导航到AlbumActivity
            String targetActivity = App.getInstance().getTargetActivity();
            // The album target is cleared before the navigation is posted, so a later discovery
            // takes the 1000 ms default action instead of repeating the 500 ms navigation.
            if ("album".equals(targetActivity)) {
                Log.d("MainActivity", "特征值发现完成，自动导航到AlbumActivity");
                App.getInstance().clearTargetActivity();
                // 延迟导航到AlbumActivity
                commandHandler.postDelayed(new MainActionRunnable(this, 4), 500);
            } else {
                commandHandler.postDelayed(new MainActionRunnable(this, 5), 1000);
            }
            if (showCharacteristicsOnConnect) {
                showCharacteristicsOnConnect = false;
                showCharacteristicsDialog(services);
            }
        } else {
            Log.e("MainActivity", "未找到WRITE特征值: " + WRITE_CHARACTERISTIC_UUID);
            bleConnectionManager.disconnect();
        }
    }

    private void handleInterruptedImageTransfer(String reason) {
        // The first stage resets everything only when fileUploadManager reports isComplete() and
        // no import session is active.
        boolean shouldResetTransfer = false;
        if (fileUploadManager != null && fileUploadManager.isComplete()) {
            // 检查FileFragment状态，确保不会在导入会话中误判
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment != null && activeFileFragment.isImportMode) {
                Log.d("MainActivity", "当前为导入会话，跳过拍照传输中断重置");
            } else {
                shouldResetTransfer = true;
            }
        }
        if (shouldResetTransfer) {
            LogHelper.logWithReason("拍照文件传输被中断，原因: ", reason, "MainActivity");
            fileUploadManager.reset();
            resetMissingPacketRetransmissionState();
            mCurrentFileTransferEndDispatched = false;
            setBleFileTransferActive(false, "image_transfer_interrupted");
        }

        // 未执行上面的重置时，检查传输状态是否残留
        boolean shouldCheckTransferState = false;
        // The second stage runs only when the first did not reset. For example, with a null
        // fileUploadManager but the App transfer flag still set outside import mode, only the
        // retransmission state, the end flag and the transfer flag are cleared.
        if (!shouldResetTransfer && App.getInstance().isBleFileTransferInProgress()) {
            // 检查FileFragment状态，确保不会在导入会话中误判
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment == null || !activeFileFragment.isImportMode) {
                shouldCheckTransferState = true;
            }
        }
        if (shouldCheckTransferState) {
            LogHelper.logWithReason("拍照传输状态在中断后残留，执行状态清理，原因: ", reason, "MainActivity");
            resetMissingPacketRetransmissionState();
            mCurrentFileTransferEndDispatched = false;
            setBleFileTransferActive(false, "image_transfer_interrupt_cleanup");
        }

        // 强制结束拍摄等待状态
        DeviceConnectHandler handler = DeviceConnectHandler.getInstance();
        // 检查是否正在等待拍摄完成
        if (handler.found) {
            Log.w("MainActivity", "拍照等待状态被中断，原因: " + reason);
            Log.w("ImageCaptureManager", "强制结束等待状态");
            handler.found = false;
        }

    }

    private void handleInterruptedImageTransferWithPolicy(String reason) {
        // Without deferral the interrupt is handled at once. Otherwise any pending runnable is
        // cleared before a new one is stored, because the field holds only one.
        if (!shouldDeferPhotoTransferInterrupt()) {
            handleInterruptedImageTransfer(reason);
            return;
        }

        clearPendingPhotoTransferInterrupt();
        showBleRestoringState();
        // Gives the link 6000 ms to recover. The reason captured here is the one handled when the
        // grace period ends.
        final long waitMs = 6000;
        Log.w("MainActivity", "HUAWEI GOA-AL80拍照传输断连，进入恢复宽限: " + waitMs
                + "ms, reason=" + reason);

        mPendingPhotoTransferInterruptRunnable = () -> {
            // The field is nulled first, so the handling that follows sees no pending interrupt.
            mPendingPhotoTransferInterruptRunnable = null;
            handleInterruptedImageTransfer(reason);
        };
        commandHandler.postDelayed(mPendingPhotoTransferInterruptRunnable, waitMs);
    }

    private void handleInterruptedTransferOnReconnectSuccess() {
        // Uses the same isComplete and import-mode test as the interrupt handler. Import sessions
        // are left to the import recovery logic; otherwise only the upload manager is reset.
        if (fileUploadManager != null && fileUploadManager.isComplete()) {
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment != null && activeFileFragment.isImportMode) {
                Log.d("MainActivity", "BLE已重连，当前为导入会话，等待导入恢复逻辑接管");
            } else {
                Log.d("MainActivity", "BLE已重连，但上一次拍照文件传输已失效，保持重置后的接收状态");
                fileUploadManager.reset();
            }
        }
    }

    private boolean isHuaweiGoaAl80Device() {
        String model = Build.MODEL;
        // The model must contain "goa-al80" before the manufacturer or brand is looked at. Null
        // build fields become "", and the comparisons are case-insensitive, so a model "GOA-AL80"
        // with one of the listed brand strings returns true.
        String lowerModel = model == null ? "" : model.toLowerCase(Locale.ROOT);
        if (!lowerModel.contains("goa-al80")) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        String lowerManufacturer = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND;
        String lowerBrand = brand == null ? "" : brand.toLowerCase(Locale.ROOT);
        return lowerManufacturer.contains("huawei") || lowerBrand.contains("huawei") || lowerBrand.contains("honor");
    }

    private void handleUploadFileEndInternal() {
        // The idle watchdog is cancelled first, so it cannot fire while this end handling is
        // deciding between success and retransmission.
        cancelFileTransferIdleWatchdog();
        // If every packet arrived, the end is dispatched as a success and no retransmission is
        // tried.
        if (fileUploadManager.completedCount == fileUploadManager.pieceCount) {
            dispatchBleImportTransferEndOnce(true);
            return;
        }
        ArrayList<Integer> missingPackets = fileUploadManager.pendingIndices();
        Log.d("MainActivity", "文件不完整，缺失的包: " + missingPackets);
        // An incomplete file with nothing listed as missing cannot be repaired by retransmission,
        // so it fails at once.
        if (missingPackets.isEmpty()) {
            Log.w("MainActivity", "文件不完整但缺包列表为空，按失败处理");
            dispatchBleImportTransferEndOnce(false);
            return;
        }
        // 当前句柄无效时，依次回退到FileFragment句柄、上次有效句柄、重传句柄
        byte fileHandle = mCurrentTransferFileHandle;
        // Example: the current handle is 0, the fragment's handle is 0 and the last valid handle
        // is 5. The method then uses 5 and stores it back. If every source is 0, retransmission is
        // still tried with handle 0.
        if (fileHandle == 0) {
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment != null) {
                fileHandle = activeFileFragment.transferFileHandle;
            }
        }
        if (fileHandle == 0 && mLastValidTransferFileHandle != 0) {
            fileHandle = mLastValidTransferFileHandle;
        }
        if (fileHandle == 0 && mMissingPacketRetryHandle != 0) {
            fileHandle = mMissingPacketRetryHandle;
        }
        // Only a non-zero handle is remembered, so a later fallback never overwrites a good handle
        // with 0.
        if (fileHandle != 0) {
            mLastValidTransferFileHandle = fileHandle;
        }
        Log.d("MainActivity", "缺包重传使用文件句柄: " + (fileHandle & 0xff)
                + " (mCurrentTransferFileHandle=" + (mCurrentTransferFileHandle & 0xff) + ")");
        // A false return means the retransmission rounds are used up, and the import ends as a
        // failure.
        if (!startMissingPacketRetransmission(missingPackets, fileHandle)) {
            Log.e("MainActivity", "缺包重传轮次已耗尽，导入失败");
            dispatchBleImportTransferEndOnce(false);
        }
    }

    private boolean isTouchOnBlankArea(MotionEvent event) {
        View contentView = findViewById(android.R.id.content);
        // A content view that is not a ViewGroup always counts as non-blank.
        if (contentView instanceof ViewGroup) {
            return !isTouchOnInteractiveChild((ViewGroup) contentView, event.getRawX(), event.getRawY());
        }
        return false;
    }

    private boolean isTouchOnInteractiveChild(ViewGroup group, float rawX, float rawY) {
        // Children are scanned from last to first, so the topmost drawn view is tested first.
        // Bounds are inclusive on all edges. The first visible group that contains the point
        // decides the result, and siblings below it are not checked.
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            if (child.getVisibility() == View.VISIBLE) {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int right = child.getWidth() + left;
                int bottom = child.getHeight() + top;
                if (rawX >= left && rawX <= right && rawY >= top && rawY <= bottom) {
                    if (child instanceof ViewGroup) {
                        // Descends into the hit group. If no leaf inside it contains the point,
                        // the result is false even though the group itself was hit.
                        return isTouchOnInteractiveChild((ViewGroup) child, rawX, rawY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void notifyWifiApInfoReady() {
        // Passes the last stored SSID and password as they are; this method does not check them
        // for null.
        if (mWifiApInfoCallback != null) {
            mWifiApInfoCallback.onResult(mLastApSsid, mLastApPassword);
        }
    }

    private void retryWifiApInfoFirst() {
        // Resends the AP enable command and both queries only while either value is still missing.
        // The same check guards the second retry.
        if (getLastApSsid() == null || getLastApPassword() == null) {
            Log.w("MainActivity", "自动连接设备WiFi: 首次获取AP信息未完成，重发AP开启命令并重试");
            sendWifiApControl(true);
            sendGetWifiApSsid();
            sendGetWifiApPassword();
        }
    }

    private void retryWifiApInfoSecond() {
        if (getLastApSsid() == null || getLastApPassword() == null) {
            Log.w("MainActivity", "自动连接设备WiFi: 二次获取AP信息未完成，重发AP开启命令并第三次重试");
            sendWifiApControl(true);
            sendGetWifiApSsid();
            sendGetWifiApPassword();
        }
    }

    private void handleWifiApInfoTimeout() {
        // Reports failure only if either value is still missing. No success is signalled from
        // here.
        if (getLastApSsid() == null || getLastApPassword() == null) {
            Log.w("MainActivity", "自动连接设备WiFi: 获取设备WiFi信息超时，通知回调失败");
            if (mWifiApInfoCallback != null) {
                mWifiApInfoCallback.onFinished();
            }
        }
    }

    private void requestWifiApInfoWithRetries() {
        // The queries are sent immediately, and the retries follow at 5 s, 10 s and 20 s. These
        // posts go through fresh Handlers rather than commandHandler, so removing callbacks from
        // commandHandler does not cancel them.
        sendGetWifiApSsid();
        sendGetWifiApPassword();
        new Handler(Looper.getMainLooper()).postDelayed(new MainActivityAction(this, 1), 5000);
        new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 0), 10000);
        new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 1), 20000);
    }

    private void startWifiApAndRequestInfo() {
        // Pending AP info is reset before the enable command is sent. The next step is posted 5000
        // ms later.
        resetPendingWifiApInfo();
        sendWifiApControl(true);
        new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 18), 5000);
    }

    private void handleWifiConnectResult(boolean success, String ssid, boolean validate,
            ChatCallback callback) {
        // A successful connection goes on to validation. A failure is reported with the fixed
        // manual-connect message, and only if a callback was given.
        if (success) {
            dispatchWifiConnectedWithValidation(ssid, validate, callback);
        } else {
            Log.w("MainActivity", "WiFi连接失败，请手动连接");
            if (callback != null) {
                callback.onWifiConnectFailed(ssid, "WiFi连接失败，请手动连接");
            }
        }
    }


    /**
     * 后台线程中依次尝试多种方式连接WiFi，结果切回主线程回调
     */
    private void connectToWifiInBackground(String ssid, String password, boolean bindNetwork,
                                           ChatCallback callback) {
        // The finally calls endWifiConnectionAttempt on every path, including after the early
        // return that posts the result, and it runs on this thread at once rather than inside the
        // posted callback.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            if (wifiManager != null) {
                // Enabling Wi-Fi and then sleeping 2 s gives the radio time to come up before any
                // connect method runs; this blocks the calling thread.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    Thread.sleep(2000L);
                }
                int sdkInt = Build.VERSION.SDK_INT;
                boolean connected;
                // On API 29 and above, method 1 runs and then method 3. Below 29, method 2 runs
                // and then method 3. Method 3 is the last resort on both paths and runs only when
                // the earlier method returned false.
                if (sdkInt >= 29) {
                    connected = tryWifiConnectionMethod1(wifiManager, ssid, password, bindNetwork);
                } else {
                    connected = false;
                }
                if (!connected && sdkInt < 29) {
                    connected = tryWifiConnectionMethod2(wifiManager, ssid, password);
                }
                final boolean finalConnected = !connected ? tryWifiConnectionMethod3(wifiManager, ssid, password)
                        : connected;
                runOnUiThread(() -> handleWifiConnectResult(finalConnected, ssid, bindNetwork, callback));
                return;
            }
            // When there is no WifiManager, or when an exception is thrown, only a log line is
            // written and the callback is not called.
            Log.e("MainActivity", "\u65e0\u6cd5\u83b7\u53d6WiFi\u670d\u52a1");
        } catch (Exception e) {
            Log.e("MainActivity", "WiFi\u8fde\u63a5\u5f02\u5e38: " + e.getMessage());
        } finally {
            endWifiConnectionAttempt();
        }
    }

    /**
     * Reads isConnected once more and redraws the UI with it; this method schedules no further
     * check itself.
     */
    private void recheckBleConnectionState() {
        Log.d("MainActivity",
                "\u4e8c\u6b21\u68c0\u67e5BLE\u8fde\u63a5\u72b6\u6001\uff08\u5ef6\u8fdf5\u79d2\u540e\uff09");
        boolean connected = bleConnectionManager.isConnected();
        Log.d("MainActivity",
                "\u4e8c\u6b21\u68c0\u67e5BLE\u8fde\u63a5\u72b6\u6001: "
                .concat(connected ? "\u5df2\u8fde\u63a5" : "\u672a\u8fde\u63a5"));
        updateBleConnectionUI(connected);
    }

    private void refreshBleConnectionStateAfterDelay() {
        Log.d("MainActivity", "\u5ef6\u8fdf2\u79d2\u540e\u5f00\u59cb\u5237\u65b0BLE\u8fde\u63a5\u72b6\u6001");
        // The UI is updated at once with the current state, and a follow-up is posted on the main
        // looper only when the device is disconnected.
        boolean connected = bleConnectionManager.isConnected();
        Log.d("MainActivity",
                "\u5ef6\u8fdf\u5237\u65b0BLE\u8fde\u63a5\u72b6\u6001: "
                .concat(connected ? "\u5df2\u8fde\u63a5" : "\u672a\u8fde\u63a5"));
        updateBleConnectionUI(connected);
        if (!connected) {
            // 5秒后再检查一次
            new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 17), 5000L);
        }
    }

    private void dismissPreparationDialogOnUi() {
        // The isShowing guard skips the dismiss when the dialog was never shown or has already
        // closed.
        if (preparationDialog != null && preparationDialog.isShowing()) {
            preparationDialog.dismiss();
        }
    }

    private void dispatchBleImportTransferEndOnceDeferred(boolean success) {
        dispatchBleImportTransferEndOnce(success);
    }

    /**
     * 按批次发送缺包重传请求；发送队列繁忙时等待回压，超时后触发轮次校验
     */
    private void sendMissingPacketBatch(int round, int start, List<Integer> missingIndexes, long waitedMs,
                                        int batchCount) {
        // The whole body is skipped unless a retry is running and the transfer end has not yet
        // been dispatched, so late calls after an end do nothing.
        if (mMissingPacketRetryInProgress && !mCurrentFileTransferEndDispatched) {
            if (mMissingPacketRetryRound != round) {
                return;
            }
            // When BLE cannot take commands, the retry stops and the transfer is ended as failed
            // instead of waiting.
            if (!isBleReadyForCommand()) {
                Log.w("MainActivity",
                        "\u7f3a\u5305\u91cd\u4f20\u68c0\u6d4b\u5230BLE\u672a\u5c31\u7eea\uff0c\u505c\u6b62\u91cd\u4f20: round="
                        + round + ", start=" + start);
                mMissingPacketRetryInProgress = false;
                dispatchBleImportTransferEndOnce(false);
                return;
            }
            int total = missingIndexes.size();
            // Once every index of this round has been handled, verification is scheduled after 500
            // ms instead of sending more.
            if (start >= total) {
                scheduleMissingPacketRoundVerification(round, false, 500L, 0L);
                return;
            }
            int pendingQueueSize = BleCommandSender.commandQueue.size();
            boolean isSending = BleCommandSender.正在发送;
            // Sends only when the shared command queue is empty and nothing is in flight;
            // otherwise control falls to the backpressure wait below.
            if (pendingQueueSize < 1 && !isSending) {
                int batchNumber = start + 1;
                // end is min(start + 1, total), so each call covers one index. For example, start
                // 3 and total 10 send index 3, log range [3,3], and pass 4 as the next start.
                int end = Math.min(batchNumber, total);
                Log.d("MainActivity",
                        androidx.recyclerview.widget.TextHelpers.f(round, batchNumber,
                        "\u53d1\u9001\u7f3a\u5305\u91cd\u4f20\u6279\u6b21: round=", ", batch=", "/").append(batchCount)
                        .append(", range=[").append(start).append(",").append(end - 1).append("]").toString());
                for (int index = start; index < end; index++) {
                    int packetIndex = missingIndexes.get(index);
                    byte handle = this.mMissingPacketRetryHandle;
                    // When the sender is not write-ready this index is skipped, but end still
                    // moves on.
                    if (BleCommandSender.checkWriteReady()) {
                        int sequence = BleCommandSender.nextSequence();
                        // 构建0x0C04重传请求包，最后两字节为CRC
                        ByteBuffer buffer = ByteBuffer.allocate(14);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        // The device number is the index plus one, kept within unsigned 16 bits:
                        // index 0 gives 1, index 70000 is clamped to 65535, and a negative index
                        // gives 1.
                        int deviceSequence = packetIndex + 1;
                        if (deviceSequence < 1) {
                            deviceSequence = 1;
                        } else if (deviceSequence > 65535) {
                            deviceSequence = 65535;
                        }
                        // The little-endian layout is 0xA5, short 9, command short 3076 (0x0C04),
                        // byte 1, the low 8 bits of the sender sequence (300 becomes 44), short 3,
                        // the device number and the handle. That makes 12 bytes, and the CRC fills
                        // the 14-byte buffer.
                        buffer.put((byte) -91);
                        buffer.putShort((short) 9);
                        buffer.putShort((short) 3076);
                        buffer.put((byte) 1);
                        buffer.put((byte) sequence);
                        buffer.putShort((short) 3);
                        buffer.putShort((short) deviceSequence);
                        buffer.put(handle);
                        // The CRC covers exactly the first 12 bytes, everything before the
                        // checksum. Resizing any field means changing both 12 and the buffer size
                        // 14.
                        byte[] crcInput = new byte[12];
                        System.arraycopy(buffer.array(), 0, crcInput, 0, 12);
                        buffer.putShort(HexUtil.crc16(crcInput));
                        byte[] packet = buffer.array();
                        Log.d("ProtocolHelper",
                                androidx.recyclerview.widget.TextHelpers.f(packetIndex, deviceSequence,
                                "\u6784\u5efa\u91cd\u4f20\u8bf7\u6c42\u5305(0x0C04), \u5e94\u7528\u7d22\u5f15=",
                                ", \u8bbe\u5907\u5e8f\u53f7=", ", \u6587\u4ef6\u53e5\u67c4=")
                                .append(handle).append(": ").append(HexUtil.toHexString(packet))
                                .toString());
                        BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
                        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
                        // The packet goes straight into the connection manager's write queue,
                        // bypassing BleCommandSender. If the manager, the characteristic or the
                        // GATT is missing, the packet is dropped with only a log line.
                        if (connectionManager != null && writeCharacteristic != null) {
                            if (connectionManager.gatt == null) {
                                Log.w("BLEConnectionManager",
                                        "GATT\u8fde\u63a5\u4e3a\u7a7a\uff0c\u8df3\u8fc7\u65e0\u54cd\u5e94\u5199\u5165");
                            } else {
                                // Adding under writeQueueLock keeps the queue consistent with
                                // other writers, and processWriteQueue is called after the lock is
                                // released.
                                synchronized (connectionManager.queueLock) {
                                    connectionManager.operationQueue.add(new CharacteristicWriteTask(connectionManager,
                                            writeCharacteristic, packet, 1));
                                }
                                connectionManager.processQueue();
                            }
                            // handle & 0xff logs the byte as unsigned, so a handle of (byte) 0xFE
                            // logs 254, not -2.
                            LogHelper.logWithNumber(handle & 0xff, "SendHelper",
                                    LogHelper.concatWithNumber(packetIndex,
                                    "\u53d1\u9001\u91cd\u4f20\u6587\u4ef6\u5305(\u65e0\u54cd\u5e94): index=",
                                    ", handle="));
                        }
                    }
                }
                // Moves on from end through the backpressure dispatcher, with the wait counter
                // starting again at 0.
                dispatchMissingPacketBatchWithBackpressure(round, missingIndexes, end, batchCount, 0L);
                return;
            }
            // Each wait adds a fixed 60 ms, so the counter is the number of waits times 60, not
            // measured time.
            long totalWaitedMs = waitedMs + 60L;
            Log.d("MainActivity",
                    androidx.recyclerview.widget.TextHelpers.f(round, pendingQueueSize,
                    "\u7f3a\u5305\u91cd\u4f20\u6279\u6b21\u7b49\u5f85\u56de\u538b: round=", ", pendingQueue=",
                    ", isSending=").append(isSending).append(", nextStart=").append(start).append(", waitedMs=")
                    .append(totalWaitedMs).toString());
            // The limit is 1200 ms, which is 20 waits: waitedMs 1140 becomes 1200 and trips it.
            // Only a sending flag with an empty queue triggers recovery. Verification is then
            // scheduled instead of sending the remaining indexes.
            if (totalWaitedMs >= 1200L) {
                Log.w("MainActivity",
                        androidx.recyclerview.widget.TextHelpers.f(round, start,
                        "\u7f3a\u5305\u91cd\u4f20\u56de\u538b\u7b49\u5f85\u8d85\u65f6\uff0c\u89e6\u53d1\u53d1\u9001\u72b6\u6001\u81ea\u6062\u590d: round=",
                        ", start=", ", pendingQueue=").append(pendingQueueSize).append(", isSending=").append(isSending)
                        .toString());
                if (isSending && pendingQueueSize == 0) {
                    BleCommandSender.recoverStuckSend("missing_retransmit_backpressure_timeout");
                }
                scheduleMissingPacketRoundVerification(round, false, 500L, 0L);
                return;
            }
            // Under the limit, the same start is tried again with the wait carried forward.
            dispatchMissingPacketBatchWithBackpressure(round, missingIndexes, start, batchCount, totalWaitedMs);
        }
    }

    /**
     * Routes the result to onWifiConnected(ssid) when valid and to onWifiConnectFailed(ssid,
     * error) otherwise; callback must be non-null.
     */
    private static void deliverWifiValidationResult(boolean valid, String ssid, ChatCallback callback,
                                                    String error) {
        if (valid) {
            Log.d("MainActivity", "WiFi\u8fde\u63a5\u4e8c\u9636\u6bb5\u6821\u9a8c\u901a\u8fc7 - SSID: " + ssid);
            callback.onWifiConnected(ssid);
        } else {
            Log.w("MainActivity",
                    "WiFi\u8fde\u63a5\u4e8c\u9636\u6bb5\u6821\u9a8c\u5931\u8d25 - SSID: " + ssid + ", error=" + error);
            callback.onWifiConnectFailed(ssid, error);
        }
    }

    private void postWifiValidationResult(String ssid, ChatCallback callback, boolean valid, String error) {
        // runOnUiThread runs the runnable at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(new UiUpdateTask(valid, ssid, callback, error));
    }

    private void onDeviceWifiPermissionDenied() {
        // Turns a permission denial into a failure of the pending connection, with a fixed
        // message.
        failPendingWifiConnection("WiFi\u6743\u9650\u88ab\u62d2\u7edd");
    }

    private void onGlassesNotConnected() {
        AppUtils.showNotConnectedDialog(this, "智能眼镜");
    }

    /**
     * 请求设备磁盘容量接口并记录结果
     */
    private void fetchAndLogDiskCapacityInBackground(String url) {
        // Uses the default network, unlike the image download, which can go through
        // mDeviceWifiNetwork; the call blocks, so it must run off the main thread.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // 2 s connect and read timeouts keep this diagnostic call short, and a timeout reaches
            // the catch below as an exception.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only 2xx responses have their body read; any other code is logged.
            if (responseCode >= 200 && responseCode < 300) {
                String body = readResponseBody(connection);
                if (body != null && !body.trim().isEmpty()) {
                    String trimmed = body.trim();
                    // The log keeps at most 220 characters, so a 300-character body logs its first
                    // 220 followed by "...".
                    DiagnosticLog.append2("0x0909",
                            "\u5bb9\u91cf\u63a5\u53e3\u8fd4\u56de: "
                            + (trimmed.length() > 220 ? trimmed.substring(0, 220) + "..." : trimmed));
                    // The untrimmed body is parsed; a null result means no capacity numbers were
                    // found.
                    DiskCapacityInfo info = parseDiskCapacityInfo(body);
                    if (info == null) {
                        DiagnosticLog.append2("0x0909",
                                "\u672a\u8bc6\u522b\u5230\u5bb9\u91cf\u6570\u503c\uff0c\u8bf7\u68c0\u67e5\u8fd4\u56de\u7ed3\u6784");
                    } else {
                        DiagnosticLog.append2("DISK",
                                "\u603b=" + formatBytes(info.totalBytes) + " \u5df2\u7528=" + formatBytes(info.usedBytes)
                                + " \u5269\u4f59=" + formatBytes(info.freeBytes));
                    }
                } else {
                    DiagnosticLog.append2("0x0909",
                            "\u78c1\u76d8\u5bb9\u91cf\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                }
            } else {
                DiagnosticLog.append2("0x0909",
                        "\u78c1\u76d8\u5bb9\u91cf\u63a5\u53e3\u8bf7\u6c42\u5931\u8d25\uff0ccode="
                        + responseCode);
            }
        } catch (Exception e) {
            DiagnosticLog.append2("0x0909",
                    "\u5bb9\u91cf\u63a5\u53e3\u89e3\u6790\u5f02\u5e38: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void openWifiSettings() {
        try {
            // Any exception, such as having no activity for the settings action, is caught and
            // logged.
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("\u6253\u5f00 WiFi \u8bbe\u7f6e\u5931\u8d25: "),
                    "MainActivity");
        }
    }

    private void showWifiRestoreFailedDialog() {
        // The positive button runs MainActionRunnable(this, 10), and the negative button gets no
        // action.
        AppUtils.showConfirmDialog(this, "\u672a\u80fd\u5207\u56de\u539f WiFi",
                "\u5f53\u524d\u624b\u673a\u53ef\u80fd\u4ecd\u8fde\u7740\u8bbe\u5907\u70ed\u70b9\uff0c\u65e0\u6cd5\u4e0a\u7f51\u3002\n\u8bf7\u5230\u7cfb\u7edf\u8bbe\u7f6e\u8fde\u63a5\u539f\u6765\u7684 WiFi\u3002",
                "\u53bb\u8bbe\u7f6e", new MainActionRunnable(this, 10), "\u77e5\u9053\u4e86", null);
    }

    private void saveDownloadedImageRecognitionResult(byte[] data) {
        saveImageRecognitionResult(data);
    }

    private void addImageRecognitionRemoteFileItemOnUi(String fileName, String fileHandle) {
        addImageRecognitionRemoteFileItem(fileName, fileHandle);
    }

    /**
     * 通过HTTP下载图像识别原图，失败时回退为远端文件项
     */
    private void downloadImageRecognitionOriginal(String url, String fileName, String fileHandle) {
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url);
            Network deviceNetwork = this.mDeviceWifiNetwork;
            // Binding to the device network lets the request go over it even when the phone's
            // default route is elsewhere.
            connection = deviceNetwork != null ? (HttpURLConnection) deviceNetwork.openConnection(requestUrl)
                    : (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            // Allows 5 s to connect and 8 s to read, and follows redirects.
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP\u72b6\u6001\u7801\u5f02\u5e38: " + responseCode);
            }
            byte[] data;
            try (InputStream inputStream = connection.getInputStream()) {
                // Passes 20971520 (20 MiB) as the size argument; the try-with-resources closes the
                // stream on every path.
                data = readStreamToByteArray(inputStream, 20971520);
            }
            // A null or empty body is treated as a failure and joins the fallback path.
            if (data == null || data.length == 0) {
                throw new IOException("HTTP\u4e0b\u8f7d\u5185\u5bb9\u4e3a\u7a7a");
            }
            Log.d("MainActivity",
                    "\u56fe\u50cf\u8bc6\u522bHTTP\u539f\u56fe\u4e0b\u8f7d\u6210\u529f: url=" + url + ", bytes="
                    + data.length);
            // On success the bytes go to the UI thread and the method returns, skipping the
            // fallback; finally still disconnects.
            runOnUiThread(new TaskRunnable(this, 26, data));
            return;
        } catch (Exception e) {
            Log.w("MainActivity",
                    "\u56fe\u50cf\u8bc6\u522bHTTP\u539f\u56fe\u4e0b\u8f7d\u5931\u8d25\uff0c\u56de\u9000\u8fdc\u7aef\u6587\u4ef6\u9879: "
                    + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after an exception, including the IOExceptions thrown above; posts the
        // fallback with the file name and handle.
        runOnUiThread(new DispatchRunnable(4, this, fileName, fileHandle));
    }

    private void onPhotoTransferInterruptGraceTimeout(String reason) {
        BleConnectionManager bleConnectionManager = this.bleConnectionManager;
        // If BLE came back within the grace period, the photo-transfer state is kept.
        if (bleConnectionManager != null && bleConnectionManager.isConnected()) {
            Log.d("MainActivity",
                    "HUAWEI GOA-AL80\u6062\u590d\u5bbd\u9650\u671f\u5185BLE\u5df2\u6062\u590d\uff0c\u4fdd\u7559\u62cd\u7167\u4f20\u8f93\u72b6\u6001");
        } else {
            Log.w("MainActivity",
                    "HUAWEI GOA-AL80\u6062\u590d\u5bbd\u9650\u8d85\u65f6\uff0c\u4ecd\u672a\u6062\u590dBLE\uff0c\u6267\u884c\u62cd\u7167\u4f20\u8f93\u4e2d\u65ad\u6e05\u7406");
            // The reason gets a suffix, so "x" becomes "x_grace_timeout".
            handleInterruptedImageTransfer(reason + "_grace_timeout");
        }
        mPendingPhotoTransferInterruptRunnable = null;
    }

    private void openAlbumAfterServicesDiscovered() {
        // The flag is set before startActivity and finish, so it is already true when this
        // activity winds down.
        isNavigatingWithinApp = true;
        startActivity(new Intent(this, AlbumActivity.class));
        finish();
    }

    /**
     * 服务发现后查询设备信息、电量和语音唤醒功能列表(0x0F01)，并启动电量轮询
     */
    private void queryDeviceInfoAfterServicesDiscovered() {
        // Sends five queries, then sends 0x0F01 only when writable; battery polling starts either
        // way.
        sendGetProductInfo();
        sendGetProductModel();
        sendGetVersionInfo();
        sendGetDeviceName();
        sendGetBatteryLevel();
        if (BleCommandSender.checkWriteReady()) {
            // 3841 is 0x0F01, and it is enqueued with false as the second argument.
            byte[] command = HexUtil.buildCommand(3841, BleCommandSender.nextSequence());
            BleCommandSender.enqueue(new BleCommand(3841,
                    "\u83b7\u53d6\u8bed\u97f3\u5524\u9192\u529f\u80fd\u5217\u8868", command), false);
        }
        startBatteryPolling();
    }

    private void onAudioNotReadyConfirmed() {
        // The flag is reset to false before the scan page opens.
        App.getInstance().setAudioNotReadyWarned(false);
        goToScanPage();
    }

    private void onBackClick(View view) {
        goBackToDeviceSelect();
    }

    private void onAlbumClick(View view) {
        navigateToAlbumActivity();
    }

    private void onFriendListClick(View view) {
        startActivity(new Intent(this, FriendListActivity.class));
    }

    private void onInstructionListClick(View view) {
        Intent intent = new Intent(this, InstructionListActivity.class);
        // The extra is already percent-encoded and is passed as is.
        intent.putExtra("extra_keyvalue", "AI%E7%9C%BC%E9%95%9C");
        startActivity(intent);
    }

    private void onVoiceCommandClick(View view) {
        startActivity(new Intent(this, VoiceCommandActivity.class).putExtra("extra_product", "glasses"));
    }

    private void onSimultaneousInterpretationClick(View view) {
        startSimultaneousInterpretation();
    }

    private void onDialogueTranslationClick(View view) {
        startDialogueTranslation();
    }

    private void onSpeakDoubleClick(View view) {
        startSpeakDouble();
    }

    private void onScanClick(View view) {
        goToScanPage();
    }

    private void onClassicBluetoothStatusClick(View view) {
        onClassicBluetoothStatusClicked();
    }

    private void onAzureActivateClick(View view) {
        onAzureManualActivateClick();
    }

    private void onImageRecognitionClick(View view) {
        startImageRecognitionWithPhotoProcess();
    }

    private void onVideoRecordingClick(View view) {
        startVideoRecording();
    }

    private void onVideoControlClick(View view) {
        startVideoControl();
    }

    private void onTakePhotoClick(View view) {
        // Passes "home_button" as the trigger tag and true.
        triggerTakePhotoWithVoiceWakeFlow("home_button", true);
    }

    private void onAudioRecordingClick(View view) {
        startAudioRecording();
    }

    // onCreate 中各入口视图的点击处理（com.pelverex.ai.HexUtil 按 mode 转发到这里）
    public static void onCreate$lambda$5(MainActivity activity, View view) {
        activity.onVoiceCommandClick(view);
    }

    public static void onCreate$lambda$6(MainActivity activity, View view) {
        invokeOnCreateViewClickSix(activity, view);
    }

    public static void onCreate$lambda$7(MainActivity activity, View view) {
        activity.onVideoControlClick(view);
    }

    public static void onCreate$lambda$8(MainActivity activity, View view) {
        activity.onFriendListClick(view);
    }

    public static void onCreate$lambda$9(MainActivity activity, View view) {
        activity.onInstructionListClick(view);
    }

    public static void onCreate$lambda$10(MainActivity activity, View view) {
        activity.onBackClick(view);
    }

    public static void onCreate$lambda$11(MainActivity activity, View view) {
        activity.onAudioRecordingClick(view);
    }

    public static void onCreate$lambda$12(MainActivity activity, View view) {
        forwardPreparationDialogClick(activity, view);
    }

    public static void onCreate$lambda$13(MainActivity activity, View view) {
        invokeOnCreateViewClickThirteen(activity, view);
    }

    public static void onCreate$lambda$14(MainActivity activity, View view) {
        activity.onVideoRecordingClick(view);
    }

    public static void onCreate$lambda$15(MainActivity activity, View view) {
        activity.onSimultaneousInterpretationClick(view);
    }

    public static void onCreate$lambda$16(MainActivity activity, View view) {
        activity.onDialogueTranslationClick(view);
    }

    public static void onCreate$lambda$100(MainActivity activity, View view) {
        dispatchCreateClickPrimary(activity, view);
    }

    public static void onCreate$lambda$18(MainActivity activity, View view) {
        activity.onScanClick(view);
    }

    public static void onCreate$lambda$19(MainActivity activity, View view) {
        invokeOnCreateViewClickNineteen(activity, view);
    }

    public static void onCreate$lambda$101(MainActivity activity, View view) {
        dispatchCreateClickSecondary(activity, view);
    }

    public static void onCreate$lambda$20(MainActivity activity, View view) {
        forwardOnCreateClick(activity, view);
    }

    private static void reconnectWebSocket() {
        Log.d("MainActivity", "\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5WebSocket");
        EnhancedWebSocketManager wsManager = App.getInstance().getEnhancedWebSocketManager();
        // Connects only when the connected flag is not set, so a call while connected does
        // nothing.
        if (wsManager != null && !wsManager.connected.get()) {
            wsManager.connect();
        }
    }

    private void cancelVideoPreparation() {
        // Preparation is cancelled before the not-connected handling runs.
        VideoPreparationManager.getInstance().cancel();
        AppUtils.showNotConnectedDialog(this, "智能眼镜");
    }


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
            int pendingQueueSize = BleCommandSender.commandQueue.size();
            boolean isSending = BleCommandSender.正在发送;
            // Polls in 60 ms steps while commands are still queued or sending. Starting from 0,
            // the check at 1560 ms still reschedules and the one at 1620 ms falls through.
            if ((pendingQueueSize > 0 || isSending) && waitedMs < 1600L) {
                Log.d(TAG, androidx.recyclerview.widget.TextHelpers.f(round, pendingQueueSize,
                        "缺包重传等待队列回落: round=", ", pendingQueue=", ", isSending=")
                        .append(isSending).append(", waitedMs=").append(waitedMs).toString());
                scheduleMissingPacketRoundVerification(round, convergenceExtended, 60L, waitedMs + 60L);
                return;
            }
            // The sender state is reset only when the sending flag stayed set with an empty queue;
            // if commands are still queued, the method goes on without resetting.
            if ((pendingQueueSize > 0 || isSending) && waitedMs >= 1600L && isSending && pendingQueueSize == 0) {
                Log.w(TAG, "缺包重传队列回落等待超时，触发发送状态自恢复: round=" + round + ", waitedMs=" + waitedMs);
                BleCommandSender.recoverStuckSend("missing_retransmit_queue_drain_timeout");
            }
            PieceTracker uploadManager = this.fileUploadManager;
            int receivedCount = uploadManager.completedCount;
            // The extra wait is given once per round: the rescheduled check passes
            // convergenceExtended=true, so further new packets go straight to the decision.
            // Example: baseline 40, received 45 of 50, so wait 350 ms more with baseline 45.
            if (!convergenceExtended && receivedCount > mMissingPacketRetryRoundStartReceivedCount
                    && receivedCount != uploadManager.pieceCount) {
                StringBuilder builder = androidx.recyclerview.widget.TextHelpers.f(round, receivedCount,
                        "缺包重传检测到新增回包，追加收敛等待: round=", ", received=", ", prevReceived=");
                LogHelper.AppLogger.appendAndLog(mMissingPacketRetryRoundStartReceivedCount, TAG, builder);
                mMissingPacketRetryRoundStartReceivedCount = receivedCount;
                scheduleMissingPacketRoundVerification(round, true, 350L, 0L);
                return;
            }
            // Cleared before deciding, so both the end dispatch and a new round start from a
            // non-retrying state.
            mMissingPacketRetryInProgress = false;
            if (receivedCount == uploadManager.pieceCount) {
                Log.d(TAG, "缺包重传后文件已完整");
                dispatchBleImportTransferEndOnce(true);
                return;
            }
            ArrayList<Integer> missingPackets = uploadManager.pendingIndices();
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && paying.PermissionChecker.checkPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (device.getName() != null) {
                device.getName();
            }
            // Scanning stops before the connection attempt starts.
            bleScanner.stopScan();
            // 从设备列表连接的设备，服务发现后列出特征值以便发送指令
            showCharacteristicsOnConnect = true;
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
        AppUtils.openSettingsFor(this, status);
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && paying.PermissionChecker.checkPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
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
        com.melnovel.melnovel.platforms.tmd.WifiValidationRequest input = (com.melnovel.melnovel.platforms.tmd.WifiValidationRequest) listener;
        String targetSsid = (String) input.ssid;
        ChatCallback callback = (ChatCallback) input.callback;
        ((MainActivity) input.activity).postWifiValidationResult(targetSsid, callback, connectedAfterValidation, validationError);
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
            callback.onWifiConnectFailed(ssid, "WiFi连接失败，请手动连接");
        } else if (attempts[0] >= 30) {
            LogHelper.AppLogger.logWithTag("等待进行中的WiFi连接结果超时 - SSID: ", ssid, TAG);
            callback.onWifiConnectFailed(ssid, "等待WiFi连接结果超时");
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
        mv.handleWifiApInfoTimeout();
    }

    public static void dispatchBleImportTransferEnd(MainActivity mv, boolean complete) {
        mv.dispatchBleImportTransferEndOnce(complete);
    }

    public static void handleBleImportInterrupted2(MainActivity mv, String reason) {
        mv.handleBleImportInterrupted(reason);
    }

    /**
     * Five minutes, 5 × 60 × 1000 = 300000 ms, passed as the countdown length when manual
     * activation is requested.
     */
    private static final long AZURE_MANUAL_ACTIVATION_DURATION_MS = 5 * 60 * 1000L;

    /**
     * The warning appears at most once while the App-level flag stays set. The positive button
     * runs MainActionRunnable with code 22, and the negative button has no action.
     */
    private void maybeShowAudioNotReadyDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (App.getInstance().isAudioNotReadyWarned()) {
            return;
        }
        if (audioNotReadyDialog != null && audioNotReadyDialog.isShowing()) {
            return;
        }
        // The flag is set before the dialog is built, so a repeated call, even from another
        // screen, returns early instead of showing it again.
        App.getInstance().setAudioNotReadyWarned(true);
        audioNotReadyDialog = AppUtils.showConfirmDialog(MainActivity.this,
                "设备已连接，但音频未连接",
                "眼镜的经典蓝牙（音频）还没连上，播放、对讲都可能没有声音。\n"
                        + "请返回扫描页重新连接；若仍连不上，先在上一台手机取消配对。",
                "去重新连接", new MainActionRunnable(this, 22), "稍后", null);
    }

    /**
     * Returns at once if the model is ready or the dialog is already up. Otherwise it builds a
     * non-cancelable progress dialog and hands its views to SpeechRecognitionService before
     * starting preparation, so progress updates have somewhere to go.
     */
    private void maybeShowModelDownloadDialog() {
        if (SpeechRecognitionService.isModelReady(MainActivity.this)) {
            return;
        }
        if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_download_progress, null);
        android.widget.ProgressBar pb = dialogView.findViewById(R.id.pb_download);
        android.widget.TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        android.widget.TextView tvProgress = dialogView.findViewById(R.id.tv_progress);
        pb.setMax(100);
        // The bar starts indeterminate. A max of 100 leaves room for percentage values.
        pb.setIndeterminate(true);
        modelDownloadDialog = new AlertDialog.Builder(MainActivity.this)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        modelDownloadDialog.show();
        // Styling runs after show(), once the window exists. The width is 85% of the screen, e.g.
        // 1080 px wide gives (int)(1080 × 0.85) = 918 px.
        if (modelDownloadDialog.getWindow() != null) {
            modelDownloadDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = (int) (dm.widthPixels * 0.85f);
            modelDownloadDialog.getWindow().setLayout(w, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // uiTarget is assigned before startModelPreparation so the service can find the views from
        // its first update.
        SpeechRecognitionService.uiTarget = new ComponentHolder(MainActivity.this, pb, tvTitle, tvProgress, 10, false);
        SpeechRecognitionService.downloadModelFiles(MainActivity.this);
    }
    private void navigateToAlbumActivity() {
        // Nothing is reported or opened unless ensureGlassesConnected passes.
        if (!ensureGlassesConnected("打开相册")) {
            return;
        }
        Log.d(TAG, "跳转到相册页面");

        com.pelverex.ai.service.HexUtil.reportFeatureUsage(App.getInstance().getItsid(), App.getInstance().getDeviceType(), "相册");

        Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
        // 从主页面进入相册时，显示返回键
        intent.putExtra("SHOW_BACK_BUTTON", true);
        startActivity(intent);
    }
    private void navigateToVideoActivity() {
        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
        // 传递蓝牙连接状态
        intent.putExtra("BLUETOOTH_CONNECTED", bleConnectionManager != null && bleConnectionManager.isConnected());
        // 传递是否已经过准备流程
        intent.putExtra("PREPARED", true);
        startActivity(intent);
    }
    private String normalizeDiskCapacityApiUrl(String apiUrlOrUrl) {
        if (apiUrlOrUrl == null) return null;
        String value = apiUrlOrUrl.trim();
        if (value.isEmpty()) return null;

        // Strips exactly one pair of matching outer quotes.
        if ((value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'"))) {
            value = value.substring(1, value.length() - 1).trim();
        }

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }

        // Keys are tried in array order, and the first one whose value normalizes to a non-empty
        // result wins. Nested objects recurse, because their string form starts with "{". A JSON
        // parse error falls through to the URL search below.
        if (value.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(value);
                String[] candidateKeys = {"url", "api", "diskApi", "disk_api", "diskUrl", "disk_url", "path", "endpoint", "data"};
                for (String key : candidateKeys) {
                    if (obj.has(key)) {
                        String normalized = normalizeDiskCapacityApiUrl(String.valueOf(obj.opt(key)));
                        if (normalized != null && !normalized.isEmpty()) {
                            return normalized;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        Pattern urlPattern = Pattern.compile("https?://[^\\s\"']+");
        Matcher matcher = urlPattern.matcher(value);
        if (matcher.find()) {
            return matcher.group();
        }

        String baseUrl = buildBaseUrlFromApi(mLatestWifiOperationApi);
        if (baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }

        // Avoids a doubled slash when the path already has a leading one.
        if (value.startsWith("/")) {
            return baseUrl + value;
        }
        return baseUrl + "/" + value;
    }
    /**
     * Cuts the bytes down to the span between the JPEG start and end positions, end inclusive,
     * when both are found in order; otherwise the whole array is tested. Returns the candidate
     * only if BitmapFactory can read its dimensions, else null.
     */
    private byte[] normalizeImageBytes(byte[] data) {
        if (data == null || data.length == 0) return null;

        int jpegStart = findJpegStart(data);
        int jpegEnd = findJpegEnd(data);
        byte[] candidate = data;
        if (jpegStart >= 0 && jpegEnd > jpegStart) {
            candidate = Arrays.copyOfRange(data, jpegStart, jpegEnd + 1);
            Log.d(TAG, "JPEG边界提取完成: start=" + jpegStart + ", end=" + jpegEnd + ", len=" + candidate.length);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding checks that the image header is readable without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(candidate, 0, candidate.length, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            return candidate;
        }

        Log.e(TAG, "图片字节无法解码，原始长度=" + data.length + ", 候选长度=" + candidate.length);
        return null;
    }

    /**
     * Toggles manual Azure mode. A scheduled switch on the shared recognizer means it is active,
     * so a deactivate intent is sent and the countdown ends. Otherwise an activate intent is sent
     * and a five-minute countdown starts.
     */
    private void onAzureManualActivateClick() {
        HybridSpeechRecognitionManager pipelineManager = VoiceWakeForegroundService.sSharedRecognizer;
        boolean pipelineActive = pipelineManager != null && pipelineManager.switchScheduled;
        if (pipelineActive) {
            Intent intent = new Intent(this, VoiceWakeForegroundService.class);
            intent.setAction("com.pelverex.ai.action.voice.AZURE_MANUAL_DEACTIVATE");
            VoiceWakeForegroundService.startForegroundServiceSafely(this, intent);
            finishAzureManualCountdown("开启后语音识别更准确");
            return;
        }

        HybridSpeechRecognitionManager pipeline = VoiceWakeForegroundService.sSharedRecognizer;
        // With no shared recognizer the network check is skipped and activation still goes ahead.
        if (pipeline != null && !pipeline.networkAvailable) {
            Toast.makeText(this, "网络不可用，无法激活Azure语音识别", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, VoiceWakeForegroundService.class);
        intent.setAction("com.pelverex.ai.action.voice.AZURE_MANUAL_ACTIVATE");
        VoiceWakeForegroundService.startForegroundServiceSafely(this, intent);
        startAzureManualCountdown(AZURE_MANUAL_ACTIVATION_DURATION_MS);
    }

    /**
     * Stops early when already connected, when no target device is found, when permission is
     * missing, or when the address is empty. A device that is paired but not connected sends the
     * user to system settings; any other device gets a direct connect request.
     */
    private void onClassicBluetoothStatusClicked() {
        App app = App.getInstance();
        BluetoothScoManager bluetoothManager = app.getSystemBluetoothManager();
        if (isClassicBluetoothConnectedForCurrentDevice(bluetoothManager)) {
            Log.d(TAG, "经典蓝牙已连接，无需重复触发连接");
            scheduleClassicBluetoothStatusSync("alreadyConnectedClick");
            return;
        }

        BluetoothDevice targetDevice = getCurrentTargetBluetoothDevice();
        if (targetDevice == null) {
            Log.w(TAG, "未找到当前设备，跳过经典蓝牙连接");
            return;
        }
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "缺少 BLUETOOTH_CONNECT 权限，无法发起经典蓝牙连接");
            return;
        }

        String address = getSafeBluetoothAddress(targetDevice);
        if (address.isEmpty()) {
            Log.w(TAG, "设备地址无效，无法连接经典蓝牙");
            return;
        }
        if (!bluetoothManager.adapterEnabled) {
            // Enabling is only requested; the flow goes on without waiting for the adapter to come
            // up.
            bluetoothManager.enableBluetooth();
        }
        if (bluetoothManager.isPairedButNotConnected(address)) {
            Log.i(TAG, "经典蓝牙未连接，跳转系统蓝牙设置页面");
            openBluetoothSettings();
            return;
        }
        Log.i(TAG, "开始发起经典蓝牙连接，请在系统提示中点击允许");
        bluetoothManager.connectDevice(address);
        // The status sync is scheduled after the request so the UI can pick up the connection
        // result.
        scheduleClassicBluetoothStatusSync("manualConnectRequest");
    }

    /**
     * Falls back to general settings if the Bluetooth page cannot be opened; when both fail the
     * errors are only logged.
     */
    private void openBluetoothSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开蓝牙设置失败: " + e.getMessage(), e);
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            } catch (Exception e2) {
                Log.e(TAG, "打开系统设置失败: " + e2.getMessage(), e2);
            }
        }
    }

    /**
     * Returns a byte count or -1. Numbers are truncated and negative ones give -1. In text, only
     * the first number is used, with an optional unit, and K/M/G/T are multiples of 1024 whether
     * or not the "i" is present. For example, "1.5 GB" gives 1.5 × 1073741824 = 1610612736, and
     * "512" or "512 B" gives 512.
     */
    private long parseCapacityNumber(Object value) {
        if (value == null) return -1;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number >= 0 ? (long) number : -1;
        }

        String text = String.valueOf(value).trim();
        if (text.isEmpty()) return -1;

        Pattern numberUnitPattern = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([KMGTP]?i?B)?", Pattern.CASE_INSENSITIVE);
        Matcher matcher = numberUnitPattern.matcher(text);
        if (!matcher.find()) {
            return -1;
        }

        double base = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2);
        if (unit == null || unit.isEmpty()) {
            return (long) base;
        }

        String normalizedUnit = unit.toUpperCase(Locale.ROOT);
        long multiplier = 1L;
        if (normalizedUnit.startsWith("KB") || normalizedUnit.startsWith("KIB")) {
            multiplier = 1024L;
        } else if (normalizedUnit.startsWith("MB") || normalizedUnit.startsWith("MIB")) {
            multiplier = 1024L * 1024L;
        } else if (normalizedUnit.startsWith("GB") || normalizedUnit.startsWith("GIB")) {
            multiplier = 1024L * 1024L * 1024L;
        } else if (normalizedUnit.startsWith("TB") || normalizedUnit.startsWith("TIB")) {
            multiplier = 1024L * 1024L * 1024L * 1024L;
        }
        return (long) (base * multiplier);
    }

    /**
     * Known JSON keys are tried first; any value still missing is then searched for in the raw
     * text. When exactly one of the three is missing it is derived from the other two. Returns
     * null only if none is found.
     */
    private DiskCapacityInfo parseDiskCapacityInfo(String responseText) {
        if (responseText == null || responseText.trim().isEmpty()) {
            return null;
        }

        long total = -1;
        long used = -1;
        long free = -1;

        try {
            // Input that is not a JSON object throws here and is silently handled by the text
            // search below.
            JSONObject objectCandidate = new JSONObject(responseText);
            total = findCapacityValue(objectCandidate, new String[]{"total", "totalsize", "total_space", "capacity", "all", "size_total", "totalbytes", "总", "总量"});
            free = findCapacityValue(objectCandidate, new String[]{"free", "remain", "remaining", "available", "left", "free_space", "available_space", "freebytes", "剩余", "可用"});
            used = findCapacityValue(objectCandidate, new String[]{"used", "occupied", "used_space", "usedbytes", "已用", "占用"});
        } catch (Exception ignored) {}

        if (total < 0) {
            total = findCapacityInText(responseText, "total|capacity|总量|总容量|总");
        }
        if (used < 0) {
            used = findCapacityInText(responseText, "used|occupied|已用|占用");
        }
        if (free < 0) {
            free = findCapacityInText(responseText, "free|available|remain|剩余|可用");
        }

        if (total >= 0 && used >= 0 && free < 0) {
            // E.g. total 100 and used 30 give free 70. The clamp keeps an inconsistent reply such
            // as used > total from going negative.
            free = Math.max(0, total - used);
        }
        if (total >= 0 && free >= 0 && used < 0) {
            used = Math.max(0, total - free);
        }

        if (total < 0 && used < 0 && free < 0) {
            return null;
        }

        // Values still missing become 0 here, so callers cannot tell "unknown" apart from zero.
        return new DiskCapacityInfo(Math.max(0, total), Math.max(0, used), Math.max(0, free));
    }

    private byte[] parseHexToBytes(String hex) {
        if (hex == null || hex.isEmpty()) return null;
        // Separators are dropped before pairing, e.g. "0A:FF" becomes "0AFF" and then bytes {0x0A,
        // (byte)0xFF}. An odd digit count returns null.
        String normalized = hex.replaceAll("[^0-9A-Fa-f]", "");
        int len = normalized.length();
        if ((len % 2) != 0) return null;

        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(normalized.charAt(i), 16);
            int low = Character.digit(normalized.charAt(i + 1), 16);
            result[i / 2] = (byte) ((high << 4) + low);
        }
        return result;
    }

    /**
     * Never returns null. Null input, text that is not an object, or a parse failure all give an
     * empty list. Handles from the root and from "data" are merged without duplicates, in
     * first-seen order.
     */
    private List<Byte> parsePendingImportHandlesFromApi(String responseBody) {
        List<Byte> handles = new ArrayList<>();
        if (responseBody == null) return handles;

        String text = responseBody.trim();
        if (!text.startsWith("{")) return handles;

        try {
            JSONObject root = new JSONObject(text);
            LinkedHashSet<Byte> unique = new LinkedHashSet<>();
            collectHandlesFromObject(root, unique);

            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                collectHandlesFromObject(data, unique);
            }
            // The list is filled only after both scans succeed, so an exception partway through
            // yields an empty result.
            handles.addAll(unique);
        } catch (Exception e) {
            Log.e(TAG, "解析待导入句柄列表失败: " + e.getMessage());
        }

        return handles;
    }

    /**
     * Accepts a Number, truncated by intValue, or a decimal or 0x-prefixed hex string. The result
     * must lie in 0..255, e.g. "0xA3" gives 163, stored as byte -93, while 300 or -1 gives null.
     */
    private Byte parseHandleValue(Object value) {
        if (value == null) return null;
        try {
            int parsed;
            if (value instanceof Number) {
                parsed = ((Number) value).intValue();
            } else if (value instanceof String) {
                String str = ((String) value).trim();
                if (str.isEmpty()) return null;
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    parsed = Integer.parseInt(str.substring(2), 16);
                } else {
                    parsed = Integer.parseInt(str);
                }
            } else {
                return null;
            }
            if (parsed < 0 || parsed > 0xFF) return null;
            return (byte) parsed;
        } catch (Exception ignored) {
            return null;
        }
    }

    // 最多尝试 3 次访问设备 WiFi 接口，任一次拿到响应码即视为可达
    private boolean probeDeviceWifiApiReachable() {
        // Blocking network I/O with sleeps, so it must run off the main thread. Worst case is
        // about 3 × (1.5 s connect + 1.5 s read) + 2 × 0.5 s ≈ 10 s.
        String probeUrl = getDeviceWifiProbeUrl();
        for (int attempt = 1; attempt <= 3; attempt++) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(probeUrl);
                // The field is read once per attempt, and Network.openConnection routes the
                // request over that specific network rather than the default one.
                Network deviceNetwork = this.mDeviceWifiNetwork;
                connection = deviceNetwork != null
                        ? (HttpURLConnection) deviceNetwork.openConnection(url)
                        : (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                // Redirects are not followed, so a 3xx from the device counts as reachable by
                // itself.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "设备WiFi API探活返回码: " + responseCode + ", attempt=" + attempt + ", url=" + probeUrl);
                // Any HTTP status, including 404 or 500, proves the device answered.
                if (responseCode > 0) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "设备WiFi API探活失败，第" + attempt + "次: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (attempt < 3) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up without further attempts.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * 读取 HttpURLConnection 的响应体内容，兼容成功与错误流。
     */
    private String readResponseBody(java.net.HttpURLConnection conn) throws java.io.IOException {
        // getInputStream throws IOException on an HTTP error status, so the error stream is read
        // instead and error bodies are still returned.
        java.io.InputStream inputStream = null;
        try {
            inputStream = conn.getInputStream();
        } catch (java.io.IOException ignored) {
            inputStream = conn.getErrorStream();
        }

        // A missing error stream yields an empty string rather than null.
        if (inputStream == null) {
            return "";
        }

        StringBuilder response = new StringBuilder();
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(inputStream, java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }

    /**
     * 读取流并限制最大字节数。
     *
     * @param inputStream 输入流
     * @param maxBytes    最大允许读取字节数
     * @return 流对应的字节数组
     * @throws java.io.IOException 当读取失败或超过上限时抛出
     */
    private byte[] readStreamToByteArray(java.io.InputStream inputStream, int maxBytes)
            throws java.io.IOException {
        java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        // The running total is checked before each chunk is written. With maxBytes 10000, reads of
        // 8192 and 8192 reach 16384 and throw before the second chunk is kept. A stream of exactly
        // maxBytes passes. The stream is not closed here.
        while ((read = inputStream.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new java.io.IOException("图像数据超过上限: " + total);
            }
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }



    /**
     * 按已保存的原始WiFi配置恢复连接。
     * <p>
     * 这里只负责基于历史networkId或SSID重新enable并reconnect，
     * 不在该方法内部反向查询当前SSID。
     */
    private boolean reconnectToOriginalWifiConfiguredNetwork() {
        // The saved-configuration path runs only below API 29; at 29 and above this always returns
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            if (!wifiManager.isWifiEnabled()) {
                // The result of turning Wi-Fi on is not checked; the lookup continues either way.
                wifiManager.setWifiEnabled(true);
            }

            java.util.List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
            if (configured == null || configured.isEmpty()) {
                return false;
            }

            Integer targetNetworkId = null;
            for (WifiConfiguration config : configured) {
                String configSsid = config.SSID;
                // Configured SSIDs are usually stored in quotes, so "\"Home\"" becomes Home before
                // it is compared with the unquoted saved SSID.
                if (configSsid != null && configSsid.startsWith("\"") && configSsid.endsWith("\"")) {
                    configSsid = configSsid.substring(1, configSsid.length() - 1);
                }
                // The first configuration matching either the saved id or the SSID wins. An id
                // match earlier in the list can therefore take precedence over an SSID match.
                boolean matchById = config.networkId == mOriginalWifiNetworkId;
                boolean matchBySsid = mOriginalWifiSsid != null && mOriginalWifiSsid.equals(configSsid);
                if (matchById || matchBySsid) {
                    targetNetworkId = config.networkId;
                    break;
                }
            }

            if (targetNetworkId == null) {
                return false;
            }

            boolean enableSuccess = wifiManager.enableNetwork(targetNetworkId, true);
            boolean reconnectSuccess = wifiManager.reconnect();
            Log.d("MainActivity", "恢复原WiFi已保存配置结果 - networkId=" + targetNetworkId
                    + ", enabled=" + enableSuccess + ", reconnected=" + reconnectSuccess);
            // True when either call reports success, which shows the request was accepted, not
            // that the link is up.
            return enableSuccess || reconnectSuccess;
        } catch (Exception e) {
            Log.e("MainActivity", "恢复已保存WiFi配置失败: " + e.getMessage());
            return false;
        }
    }
    /**
     * WebSocket 重连延迟
     */
    private static final long WEBSOCKET_RECONNECT_DELAY_MS = 2000;
    
    /**
     * 延迟重连 WebSocket。
     */
    private void reconnectWebSocketAfterDelay() {
        // A new main-looper handler is created on each call; AudioFragmentTask(7) runs after
        // WEBSOCKET_RECONNECT_DELAY_MS (2000 ms).
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(new BackgroundTask(7),
                WEBSOCKET_RECONNECT_DELAY_MS);
    }

    // 根据连接就绪状态刷新状态文字与音频警告条
    private void refreshConnectionReadinessUi() {
        // Returns without touching the UI while views or the manager are absent or wifiSwitching
        // is set, so the previous status text stays in place during a switch.
        if (tvConnectionStatus == null || bleConnectionManager == null || bleConnectionManager.wifiSwitching) return;
        ConnectionState state = AppUtils.getConnectionState(bleConnectionManager, App.getInstance().getSystemBluetoothManager());
        if (state == ConnectionState.AUDIO_NOT_READY) {
            setBleStatus("音频未就绪", R.color.warn_orange);
        } else if (state == ConnectionState.READY) {
            setBleStatus("已连接", R.color.success_green);
        } else {
            setBleStatus("未连接", R.color.text_gray);
        }
        // Only AUDIO_NOT_READY shows the banner; READY and any other state hide it.
        boolean audioNotReady = state == ConnectionState.AUDIO_NOT_READY;
        if (layoutAudioWarningBanner != null) {
            layoutAudioWarningBanner.setVisibility(audioNotReady ? View.VISIBLE : View.GONE);
        }
        if (audioNotReady) {
            // 音频未就绪时提示弹窗；就绪后重置警告标志
            maybeShowAudioNotReadyDialog();
        } else {
            App.getInstance().setAudioNotReadyWarned(false);
        }
    }

    /**
     * 动态注册经典蓝牙状态广播。
     * <p>
     * 在 API 33+ 上以非导出方式注册。
     */
    private void registerClassicBluetoothStatusReceiver() {
        // Makes registration idempotent, so the same receiver instance is never registered twice.
        if (classicBluetoothReceiverRegistered) {
            return;
        }
        android.content.IntentFilter receiverFilter = new android.content.IntentFilter();
        receiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Headset and A2DP profile connection-state actions are added as literal action strings.
        receiverFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        receiverFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        try {
            // From API 33 a receiver flag is passed; RECEIVER_NOT_EXPORTED limits delivery to the
            // system and this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(classicBluetoothStatusReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(classicBluetoothStatusReceiver, receiverFilter);
            }
            classicBluetoothReceiverRegistered = true;
            Log.d("MainActivity", "经典蓝牙状态广播注册成功");
        } catch (Exception e) {
            Log.e("MainActivity", "经典蓝牙状态广播注册失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解除进程与设备WiFi网络的绑定，并注销设备WiFi网络回调
     */
    private void releaseDeviceWifiNetworkBinding() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // The process is unbound first, so traffic returns to the default network even if
            // unregistering the callback fails below.
            cm.bindProcessToNetwork(null);
            Log.d("MainActivity", "已解绑进程网络，恢复系统默认网络路由");
            ConnectivityManager.NetworkCallback callback = this.mDeviceWifiNetworkCallback;
            if (callback != null) {
                try {
                    cm.unregisterNetworkCallback(callback);
                    Log.d("MainActivity", "已注销设备WiFi网络回调");
                } catch (IllegalArgumentException e) {
                    Log.w("MainActivity", "设备WiFi网络回调已被移除: " + e.getMessage());
                }
                this.mDeviceWifiNetworkCallback = null;
            }
            // The network and SSID fields are cleared even when no callback was stored.
            mDeviceWifiNetwork = null;
            mActiveDeviceWifiSsid = null;
        } catch (Exception e) {
            Log.e("MainActivity", "释放设备WiFi绑定失败: " + e.getMessage());
        }
    }

    /**
     * 延迟 1 秒后解除实时录像 WebSocket 弹窗抑制
     */
    private void releaseRealtimeVideoWebSocketDialogSuppressionAfterReconnect() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs DialogSuppressionReleaseTask once, 1000 ms from now, on a fresh main-looper
        // handler.
        handler.postDelayed(new ActionRunnable(this, handler), 1000L);
    }

    /**
     * 实时录像准备：向设备请求AP信息，超过最大次数后放弃
     */
    private void requestVideoPreparationWifiInfo(int attempt, int maxAttempts) {
        // Cancellation is checked at the start of every attempt, including ones scheduled later,
        // so a cancel stops the chain at the next step.
        if (VideoPreparationManager.getInstance().cancelled.get()) {
            Log.d("MainActivity", "实时录像准备: 用户已取消，跳过获取设备AP信息");
            return;
        }
        // With maxAttempts 3, attempts 1 to 3 send requests and attempt 4 tears down. The teardown
        // clears the AP-info callback, closes the dialog, lifts BLE Wi-Fi protection and dialog
        // suppression, then posts MainActivityTask 14 to the UI thread.
        if (attempt > maxAttempts) {
            setWifiApInfoCallback(null);
            dismissPreparationDialog();
            disableBleWifiProtection();
            setRealtimeVideoWebSocketDialogSuppressed(false);
            Log.w("MainActivity", "实时录像准备: 获取设备WiFi信息超时，请检查设备AP是否已启动");
            runOnUiThread(new MainActionRunnable(this, 14));
            return;
        }
        // The first attempt only asks for the SSID; later attempts re-send the AP enable control
        // first.
        if (attempt > 1) {
            sendWifiApControl(true);
        }
        updatePreparationDialog("正在连接设备....", "正在连接设备....");
        Log.d("MainActivity", "实时录像准备: 开始第" + attempt + "次获取设备AP信息");
        sendGetWifiApSsid();
        // Two delayed tasks go on commandHandler: the AP password request (MainActionRunnable 8)
        // at 700 ms, and an AttemptRunnable carrying attempt and maxAttempts at 3500 ms.
        commandHandler.postDelayed(new MainActionRunnable(this, 8), 700L);
        commandHandler.postDelayed(new DispatchTask(this, attempt, maxAttempts, 2), 3500L);
    }

    /**
     * Android 10+ 专用：使用 NetworkSpecifier 连接
     */
    @TargetApi(android.os.Build.VERSION_CODES.Q)
    private boolean requestWifiNetworkSpecifier(
            ConnectivityManager cm,
            WifiManager wifiManager,
            String ssid,
            String password,
            boolean waitForAvailable,
            boolean hiddenSsid) {

        // These values are shared with WifiNetworkCallback, which reports from a different thread,
        // hence the atomics. The count-1 latch is released by the first signal the callback gives.
        java.util.concurrent.atomic.AtomicBoolean networkAvailable = new java.util.concurrent.atomic.AtomicBoolean(false);
        java.util.concurrent.atomic.AtomicBoolean networkUnavailable = new java.util.concurrent.atomic.AtomicBoolean(false);
        java.util.concurrent.atomic.AtomicReference<android.net.Network> networkHandle = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

        WifiNetworkSpecifier.Builder specifierBuilder = ApiCompat.newWifiSpecifierBuilder()
                .setSsid(ssid)
                .setWpa2Passphrase(password);
        if (hiddenSsid) {
            specifierBuilder.setIsHiddenSsid(true);
        }
        WifiNetworkSpecifier wifiNetworkSpecifier = specifierBuilder.build();

        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(wifiNetworkSpecifier);
        // When waiting for the device network, the INTERNET capability is removed so a hotspot
        // without internet access can still satisfy the request.
        if (waitForAvailable) {
            networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

        // The callback receives the handle, both flags and the latch, and fills them in; this
        // method only reads them after the wait.
        WifiNetworkCallback networkCallback = new WifiNetworkCallback(
                this, ssid, waitForAvailable, hiddenSsid, cm,
                networkHandle, networkAvailable, latch, networkUnavailable
        );

        boolean success = false;
        try {
            cm.requestNetwork(networkRequestBuilder.build(), networkCallback);

            // 隐藏热点等待 45s，普通热点等待 40s
            long timeoutSeconds = hiddenSsid ? 45L : 40L;
            // The calling thread is blocked for up to 45 s (hidden SSID) or 40 s. A timeout is
            // only logged, and the flags are still examined afterwards.
            boolean receivedCallback = latch.await(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
            if (!receivedCallback) {
                Log.w("MainActivity", "方法1 - 等待网络回调超时: " + ssid + ", hiddenSsid=" + hiddenSsid);
            }
            if (networkAvailable.get()) {
                // Up to 6 checks spaced 500 ms apart give the reported SSID about 3 s to catch up
                // after onAvailable.
                for (int i = 0; i < 6; i++) {
                    if (isCurrentWifiMatched(ssid) || (waitForAvailable && isDeviceWifiNetworkActive(ssid))) {
                        WifiInfo verifyInfo = wifiManager.getConnectionInfo();
                        Log.d("MainActivity", "方法1 - WiFi连接成功 - 当前SSID: " + (verifyInfo != null ? verifyInfo.getSSID() : "null") + ", 网络ID: " + (verifyInfo != null ? verifyInfo.getNetworkId() : -1));
                        success = true;
                        break;
                    }
                    Log.d("MainActivity", "方法1 - 已收到onAvailable，等待SSID同步，第" + (i + 1) + "次检查");
                    Thread.sleep(500);
                }
                // If the SSID never matches but a Network handle was delivered, the connection is
                // still counted as successful.
                if (!success && networkHandle.get() != null) {
                    if (waitForAvailable) {
                        Log.w("MainActivity", "方法1 - 已收到onAvailable但SSID未同步，按设备WiFi连接成功处理: " + ssid);
                    } else {
                        Log.d("MainActivity", "方法1 - 已收到onAvailable回调，按连接成功处理: " + ssid);
                    }
                    success = true;
                }
            } else if (networkUnavailable.get()) {
                Log.w("MainActivity", "方法1 - 系统返回目标WiFi不可用: " + ssid + ", hiddenSsid=" + hiddenSsid);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "方法1请求网络失败: " + e.getMessage(), e);
        } finally {
            // 设备WiFi连接成功时保留网络回调，维持网络绑定
            if (!success || !waitForAvailable) {
                try {
                    cm.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    Log.w("MainActivity", "方法1 - 网络回调已移除: " + e.getMessage());
                }
                // When a failed device connection left this callback recorded as the active device
                // callback, the stored network, callback and SSID are cleared so no stale binding
                // remains.
                if (!success && waitForAvailable && networkCallback == mDeviceWifiNetworkCallback) {
                    mDeviceWifiNetworkCallback = null;
                    mDeviceWifiNetwork = null;
                    mActiveDeviceWifiSsid = null;
                }
            }
        }

        // Logs the outcome only; the return value alone tells callers whether to try another
        // route.
        if (success) {
            Log.d("MainActivity", hiddenSsid ? "方法1 - 隐藏热点重试成功" : "方法1 - 普通热点连接成功");
        } else if (hiddenSsid) {
            Log.w("MainActivity", "方法1 - 隐藏热点重试失败: " + ssid);
        }
        return success;
    }

    /**
     * 重置文件传输状态。
     */
    private void resetFileTransferState() {
        // Skipped when no upload tracker exists; the flags and handler are reset regardless.
        if (fileUploadManager != null) {
            fileUploadManager.reset();
        }
        // Cleared so the next file can dispatch its own transfer-end command.
        mCurrentFileTransferEndDispatched = false;
        // 退出 BLE 文件传输状态
        setBleFileTransferActive(false, "reset_file_transfer_state");
        // 清除文件传输状态相关的延迟任务
        fileTransferStateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 重置丢包补发状态机
     */
    private void resetMissingPacketRetransmissionState() {
        // Returns every retry counter and flag to its starting value before pending retransmit
        // tasks are dropped, so no later round starts from old counts.
        mMissingPacketRetryRound = 0;
        mMissingPacketRetryInProgress = false;
        mMissingPacketRetryHandle = 0x00;
        mMissingPacketRetryRoundStartReceivedCount = 0;
        mPendingTransferEndRetryCount = 0;
        // Removes every pending task on fileRetransmitHandler, including any scheduled retry
        // round.
        fileRetransmitHandler.removeCallbacksAndMessages(null);
        // 同时取消文件传输空闲看门狗
        cancelFileTransferIdleWatchdog();
    }

    /**
     * 获取或恢复当前活动的 FileFragment 引用。
     * 优先查询唯一的 App 级引用，然后回退到从活动 Activity 的 FragmentManager 中查找。
     */
    private FileFragment resolveActiveFileFragment() {
        // 1. 优先：App 级唯一引用
        FileFragment appFrag = com.pelverex.ai.service.App.getInstance().getActiveFileFragment();
        // A cached fragment that is no longer attached would have no working views, so it is
        // ignored and a live one is searched for.
        if (appFrag != null && appFrag.isAdded() && !appFrag.isDetached()) {
            return appFrag;
        }

        // 2. Fallback：从多个 Activity 的 getSupportFragmentManager() 中查找
        List<AppCompatActivity> activitiesToCheck = new ArrayList<>();
        com.pelverex.ai.service.App app = com.pelverex.ai.service.App.getInstance();
        Activity currentAct = app.getCurrentActivity();
        if (currentAct instanceof AppCompatActivity) activitiesToCheck.add((AppCompatActivity) currentAct);
        // Skipped when this activity is the current one, so the same fragment manager is not
        // searched twice.
        if (this != currentAct) activitiesToCheck.add(this);
        if (app.getCurrentActivity() instanceof AlbumActivity && !activitiesToCheck.contains(app.getCurrentActivity())) {
            activitiesToCheck.add((AlbumActivity) app.getCurrentActivity());
        }

        for (AppCompatActivity act : activitiesToCheck) {
            // Finishing or destroyed activities are skipped because their fragment managers may
            // hold fragments that are being torn down.
            if (act.isFinishing() || act.isDestroyed()) continue;
            FileFragment frag = findFileFragmentInManager(act.getSupportFragmentManager());
            if (frag != null) {
                // 恢复 App 级引用
                app.setActiveFileFragment(frag);
                Log.d("MainActivity", "通过" + act.getClass().getSimpleName() + "恢复活动FileFragment引用");
                return frag;
            }
        }
        return null;
    }

    /**
     * Turns a possibly relative image URL into an absolute one by joining it to the device API
     * base URL. A leading slash is kept as is, otherwise one is inserted: both "/img/a.jpg" and
     * "img/a.jpg" become base + "/img/a.jpg". Returns null for null or blank input, or when no
     * base URL is known.
     */
    private String resolveImageRecognitionHttpUrl(String rawUrl) {
        if (rawUrl == null) return null;
        String trimmed = rawUrl.trim();
        if (trimmed.isEmpty()) return null;
        // Absolute URLs are returned trimmed but otherwise unchanged.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }

        String apiBaseUrl = getDeviceApiBaseUrl();
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("/")) {
            return apiBaseUrl + trimmed;
        }
        return apiBaseUrl + "/" + trimmed;
    }

    /**
     * Reads the App-level fragment reference directly, without the fallback search, and acts only
     * when an import is both running and flagged as waiting to be restored.
     */
    private void resumeBleImportAfterReconnectIfNeeded() {
        FileFragment frag = com.pelverex.ai.service.App.getInstance().getActiveFileFragment();
        if (frag == null || !frag.transferring) {
            return;
        }

        Log.d("MainActivity", "检测到导入会话仍在进行，重连后恢复当前句柄传输");
        if (frag.transferring && frag.restorePending) {
            // Resets the retransmission and progress counters, so counting for the current handle
            // starts from zero after the link comes back.
            frag.resetTransferState();
            frag.restorePending = false;
            frag.resendCount = 0;
            frag.receivedCount = 0;
            frag.lastReceivedCount = 0;
            // The handle is masked to log as unsigned 0..255, and the index is shown 1-based with
            // the total clamped to at least 1: currentIndex 0 with totalCount 0 logs "1/1".
            frag.logSession("session_link_restored handle=" + (frag.handle & 0xFF) + ", index=" + (frag.currentIndex + 1) + "/" + Math.max(1, frag.totalCount));
            FileFragment.setStatusText("导入中 " + (frag.currentIndex + 1) + "/" + Math.max(1, frag.totalCount) + "（恢复中）");
            frag.setRestoring(true);
            // The fetch for the same handle is restarted before the fragment resumes, so the
            // transfer continues with the file it was on.
            com.pelverex.ai.service.BleCommandSender.startFileFetch(frag.handle);
            frag.resumeTransfer();
        }
    }

    /**
     * Copies the pending fields into locals before clearPendingWifiConnection, so the values
     * survive the clear and are used once.
     */
    private void resumePendingWifiConnection() {
        String ssid = mPendingWifiSsid;
        String password = mPendingWifiPassword;
        ChatCallback callback = mPendingWifiConnectionCallback;
        boolean shouldUpdateDeviceWifiStatus = mPendingDeviceWifiRequest;
        clearPendingWifiConnection();
        if (ssid != null && password != null) {
            Log.d("MainActivity", "WiFi权限已授权，继续连接设备WiFi - SSID: " + ssid);
            connectToWifi(ssid, password, callback, shouldUpdateDeviceWifiStatus);
        }
    }

    /**
     * Static entry points that delegate to instance methods of the given activity.
     */
    public static void forwardOnCreateClick(MainActivity activity, View view) {
        activity.onImageRecognitionClick(view);
    }

    public static void forwardPreparationDialogClick(MainActivity activity, View view) {
        activity.cancelPreparation(view);
    }

    public static boolean isClassicBluetoothConnected(MainActivity activity, BluetoothScoManager bluetoothScoManager) {
        return activity.isClassicBluetoothConnectedForCurrentDevice(bluetoothScoManager);
    }

    private void saveCurrentWifiInfo() {
        try {
            // Any exception in this method is caught below and only logged, leaving the saved
            // fields as they were.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    int networkId = wifiInfo.getNetworkId();
                    
                    // 处理SSID中的引号
                    if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    
                    // 只保存非unknown ssid，且不是设备自身的WiFi
                    if (ssid != null && !ssid.equals("<unknown ssid>") && !isDeviceWifiSsid(ssid)) {
                        mOriginalWifiSsid = ssid;
                        mOriginalWifiNetworkId = networkId;
                        
                        // 保存到SharedPreferences
                        SharedPreferences prefs = getSharedPreferences("wifi_backup_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("original_ssid", mOriginalWifiSsid);
                        editor.putInt("original_network_id", mOriginalWifiNetworkId);
                        editor.apply();
                        
                        Log.d("MainActivity", "已保存原WiFi信息 - SSID: " + mOriginalWifiSsid + ", networkId: " + mOriginalWifiNetworkId);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "保存WiFi信息失败: " + e.getMessage());
        }
    }

    /**
     * 直接保存文件到持久化存储，新文件放在列表首位
     */
    private void saveFileToPersistentStorage(FileItem file) {
        // Deduplicates by file name and prepends new entries: with [B, C] stored, saving A gives
        // [A, B, C], while saving B leaves the list unchanged. A malformed stored list, or an
        // entry without "name", throws and aborts the save through the catch.
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("file_list_prefs", Context.MODE_PRIVATE);
            String existingJson = prefs.getString("file_list", "[]");
            
            // 检查文件是否已存在
            org.json.JSONArray jsonArray = new org.json.JSONArray(existingJson);
            boolean fileExists = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString("name").equals(file.name)) {
                    fileExists = true;
                    break;
                }
            }
            
            // JSONArray has no insert-at-front, so a new array is built with the new entry first
            // and the old entries copied after it.
            if (!fileExists) {
                // 构建新的JSON数组，将新文件放在第一位
                org.json.JSONArray newArray = new org.json.JSONArray();
                org.json.JSONObject newObj = new org.json.JSONObject();
                newObj.put("name", file.name);
                newObj.put("size", file.size);
                newObj.put("url", file.url);
                newObj.put("thumbnail", file.thumbnail);
                newArray.put(newObj);
                
                // 添加原有文件
                for (int i = 0; i < jsonArray.length(); i++) {
                    newArray.put(jsonArray.get(i));
                }
                
                // 保存到持久化存储
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("file_list", newArray.toString());
                editor.apply();
                
                Log.d("MainActivity", "✅ 文件已直接保存到持久化存储: " + file.name);
            } else {
                Log.d("MainActivity", "⚠️ 文件已存在于持久化存储，跳过添加: " + file.name);
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "保存文件到持久化存储失败: " + e.getMessage());
        }
    }
    
    /**
     * 保存图像识别结果图片
     */
    private void saveImageRecognitionResult(byte[] imageData) {
        // 检查传入的文件内容是否为空
        if (imageData == null || imageData.length == 0) {
            Log.e("MainActivity", "文件内容为空");
            return;
        }
        // A null or empty result from normalizeImageBytes means nothing is written.
        byte[] normalizedImage = normalizeImageBytes(imageData);
        if (normalizedImage == null || normalizedImage.length == 0) {
            Log.e("MainActivity", "图片数据无效，跳过保存");
            return;
        }

        try {
            // 创建文件名
            String fileName = "image_recognition_" + System.currentTimeMillis() + ".jpg";
            
            // 获取应用私有目录
            File imagesDir = new File(getFilesDir(), "images");
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }
            
            // 保存图片文件
            File imageFile = new File(imagesDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(normalizedImage);
            }
            
            Log.d("MainActivity", "图像识别结果保存成功: " + imageFile.getAbsolutePath());
            
            // 验证保存的图片文件大小
            Log.d("MainActivity", "保存的图片文件大小: " + imageFile.length() + " 字节");
            // 验证图片可以被解码
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            Log.d("MainActivity", "保存的图片尺寸: " + options.outWidth + "x" + options.outHeight);
            
            // 设置最新图片信息
            com.pelverex.ai.service.DeviceConnectHandler.getInstance().setLatestImage(
                imageFile.getAbsolutePath(), 
                fileName
            );
            
            Log.d("MainActivity", "已设置最新图片信息到ImageCaptureManager: " + imageFile.getAbsolutePath() + ", " + fileName);
            
            // 更新UI显示图片
            runOnUiThread(new BackgroundTask(8));
            
        } catch (IOException e) {
            Log.e("MainActivity", "保存图像识别结果失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 保存图片到系统相册
     */
    private void saveImageToSystemGallery(byte[] imageData, String fileName) {
        try {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            
            // DATE_ADDED and DATE_MODIFIED are in seconds, hence the division of the millisecond
            // clock by 1000.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.DESCRIPTION, "图片拍摄自LED设备");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            
            // Android 10+ 使用相对路径
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LED_Photos");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            
            // If insert returns null, nothing is written and nothing is logged.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            
            if (uri != null) {
                OutputStream outputStream = resolver.openOutputStream(uri);
                if (outputStream != null) {
                    try {
                        outputStream.write(imageData);
                    } finally {
                        outputStream.close();
                    }
                    
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);
                    }
                    
                    // 使用MediaScannerConnection来确保文件在系统相册中可见
                    MediaScannerConnection.scanFile(this, new String[]{uri.toString()}, new String[]{"image/jpeg"}, null);
                    
                    Log.d("MainActivity", "图片已保存到系统相册: " + fileName);
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "保存图片到系统相册失败", e);
        }
    }

    /**
     * 重置经典蓝牙状态刷新的重试次数，并立即触发一次刷新。
     */
    private void scheduleClassicBluetoothStatusSync(String reason) {
        // Restarts the retry budget at 5 and removes any queued refresh before posting, so at most
        // one refresh is pending however often this is called.
        Log.w("MainActivity", "触发经典蓝牙状态同步: " + reason);
        classicBluetoothPendingRefreshRetries = 5;
        classicBluetoothEventRefreshHandler.removeCallbacks(classicBluetoothEventRefreshRunnable);
        classicBluetoothEventRefreshHandler.post(classicBluetoothEventRefreshRunnable);
    }

    private void scheduleFileTransferIdleWatchdog() {
        // Cancels any earlier watchdog, takes the tracker's completed count as the baseline (0
        // without a tracker) and posts the check 2000 ms later.
        cancelFileTransferIdleWatchdog();
        mLastReceivedPacketCount = (fileUploadManager != null) ? fileUploadManager.completedCount : 0;
        mIdleCheckCount = 0;
        mFileTransferIdleRunnable = new MainActionRunnable(this, 11);
        fileTransferStateHandler.postDelayed(mFileTransferIdleRunnable, 2000);
    }
    
    private void scheduleMissingPacketRoundVerification(int handle, boolean fileSession, long delayMs, long stateChangeTime) {
        // The handle, session kind and state-change time are captured in the lambda, so the
        // delayed check sees the values from when it was scheduled.
        fileRetransmitHandler.postDelayed(() -> verifyMissingPacketRound(handle, stateChangeTime, fileSession), delayMs);
    }


    /**
     * Each call sends at most one queued command and sends the next only when called again.
     */
    private void sendNextCommand() {
        if (commandQueue.isEmpty()) {
            isCommandSending = false;
            Log.d("MainActivity", "命令队列为空，发送完成");
            return;
        }

        isCommandSending = true;
        BleCommand command = commandQueue.poll();
        BluetoothGattCharacteristic writeChar = App.getInstance().getWriteCharacteristic();

        // The link is checked after poll, so when the connection is down the polled command is
        // dropped together with the rest of the queue.
        if (bleConnectionManager == null || bleConnectionManager.gatt == null || !bleConnectionManager.isReady() || writeChar == null) {
            commandQueue.clear();
            isCommandSending = false;
            Log.w("MainActivity", "蓝牙连接已断开，停止发送命令队列");
            return;
        }

        // WRITE_TYPE_DEFAULT asks for a write with response from the device.
        setWriteType(writeChar);
        bleConnectionManager.writeCharacteristic(writeChar, command.payload);
        Log.d("MainActivity", "发送队列中的命令: " + command.description + " -> " + HexUtil.toHex(command.payload));
    }

    private void setBleAudioStreamActive(boolean active, String source) {
        // A null source is tagged "unknown"; compatibility mode is keyed per requester with a
        // "ble_audio_" prefix, and high connection priority is only requested on activation, never
        // dropped here.
        String requester = source != null ? source : "unknown";
        BluetoothScoManager bluetoothScoManager = App.getInstance().getSystemBluetoothManager();
        if (bluetoothScoManager != null) {
            bluetoothScoManager.setBleCompatMode("ble_audio_" + requester, active);
        }
        if (active && bleConnectionManager != null) {
            bleConnectionManager.requestHighPriority("audio_" + requester);
        }
    }

    private void setBleFileTransferActive(boolean active, String caller) {
        // Activation always turns import mode on, but deactivation turns it off only when no BLE
        // import is still running, so ending one transfer does not end an active import.
        App.getInstance().setBleFileTransferInProgress(active, caller);
        BluetoothScoManager bluetoothScoManager = App.getInstance().getSystemBluetoothManager();
        if (bluetoothScoManager != null) {
            bluetoothScoManager.setBleCompatMode(caller, active);
        }
        if (bleConnectionManager != null) {
            if (active) {
                bleConnectionManager.setImportMode(true);
            } else if (!isBleImportInProgress()) {
                bleConnectionManager.setImportMode(false);
            }
        }
    }

    private void setBleStatus(String status, int colorRes) {
        // Does nothing if the status view has not been set.
        if (tvConnectionStatus == null) return;
        tvConnectionStatus.setText(status);
        tvConnectionStatus.setTextColor(getResources().getColor(colorRes));
    }

    private void setRealtimeVideoWebSocketDialogSuppressed(boolean suppressed) {
        App app = App.getInstance();
        if (app != null) {
            app.setSuppressWebSocketDialogForRealtimeVideo(suppressed);
        }
    }
    
    private void setWriteType(BluetoothGattCharacteristic characteristic) {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
    
    // 设置连接相关回调
    @SuppressLint("SetTextI18n")
    private void setupConnectionCallbacks() {
        // 初始化文件上传管理器
        fileUploadManager = new PieceTracker(this);

        // 防止重复注册
        if (bleConnectionCallback != null) {
            bleConnectionManager.removeListener(bleConnectionCallback);
        }

        // 设置蓝牙连接状态回调
        bleConnectionCallback = new BluetoothEventListener(this, 2);
        bleConnectionManager.addListener(bleConnectionCallback);
        App.getInstance().setMainActivityBleCallbackRegistered(true);
    }

    private boolean shouldDeferPhotoTransferInterrupt() {
        // Returns true only when the device-model check passes, the tracker reports completion and
        // no fragment import is running; otherwise the interrupt is not deferred.
        if (!isHuaweiGoaAl80Device()) {
            return false;
        }
        if (fileUploadManager == null || !fileUploadManager.isComplete()) {
            return false;
        }
        FileFragment fileFragment = App.getInstance().getActiveFileFragment();
        return fileFragment == null || !fileFragment.transferring;
    }

    /**
     * 显示BLE重连中UI状态
     */
    private void showBleReconnectingState() {
        // Posted through runOnUiThread so it can be called from BLE callback threads.
        runOnUiThread(new MainActionRunnable(this, 2));
    }

    /**
     * 显示导入恢复中UI状态
     */
    private void showBleRestoringState() {
        // Runs on the UI thread in the same way as the reconnecting state, using action code 6.
        runOnUiThread(new MainActionRunnable(this, 6));
    }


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
        lv.setOnItemClickListener(this::onCharacteristicItemClicked);

        builder.setView(lv);
        builder.setNegativeButton("返回", new app.callbacks.DialogClickListener(1));
        builder.setPositiveButton("断开连接", new MainDialogClickListener(this, 1));

        builder.setCancelable(false);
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
        builder.setPositiveButton("发送", new DialogClickListener(this, 2, input));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showPreparationDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_video_preparation, null);
        // Kept in fields so the stage and message views stay reachable after this method returns.
        tvPreparationStage = view.findViewById(R.id.tv_preparation_stage);
        tvPreparationMessage = view.findViewById(R.id.tv_preparation_message);
        View btnClose = view.findViewById(R.id.btn_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        builder.setCancelable(false);
        preparationDialog = builder.create();

        btnClose.setOnClickListener(new com.pelverex.ai.HexUtil(this, 16));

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
        builder.setAdapter(deviceAdapter, new MainDialogClickListener(this, 0));
        builder.setOnDismissListener(new DialogDismissListener(this, 3));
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
        bleScanner.listener = new MainScanCallback(this);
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
            if (paying.PermissionChecker.checkPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            // Only the missing permissions are requested, under request code 1001, and no scan
            // starts in this call.
            AppUtils.showPermissionRationale(this, missingPermissions.toArray(new String[0]), 1001, null);
        } else {
            BleScanStatus scanStatus = AppUtils.getScanStatus(this);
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
        connectHandler.delegate = new MultiCallback(this, false, connectHandler, 25);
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
        activity.refreshDeviceList(list);
    }

    public static void forwardVideoPreparationStep(MainActivity activity) {
        activity.sendWifiApControlIfActive();
    }

    public static boolean isReconnectBleErrorStatic(MainActivity activity, String msg) {
        return activity.isReconnectRelatedBleError(msg);
    }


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
            commandHandler.postDelayed(new AiVoiceEventRunnable(attempt, 0), delay);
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
        activity.dismissPreparationDialogOnUi();
    }

    public static void invokeStartImageRecognitionWithPhotoProcess(MainActivity activity) {
        activity.goBackToDeviceSelect();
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
        runOnUiThread(new MainActivityRunnable(this, isConnected, 1));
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
        runOnUiThread(new TaskRunnable(this, 27, devices));
    }

    private void updatePreparationDialog(String title, String message) {
        runOnUiThread(() -> showConnectingPreparationText());
    }

    public static void invokeShowCharacteristicsDialogChoice(MainActivity activity, DialogInterface dialog, int which) {
        activity.disconnectAndDismiss(dialog, which);
    }

    public static void invokeDisableBleWifiProtection2(MainActivity activity) {
        activity.recheckBleConnectionState();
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
        new Thread(new DispatchRunnable(5, this, expectedSsid, callback)).start();
    }

    public static void invokeOnCreateViewClickNineteen(MainActivity activity, View view) {
        activity.onClassicBluetoothStatusClick(view);
    }

    public static void invokeEnsureGlassesConnected(MainActivity activity) {
        activity.goBackToDeviceSelect();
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

        new Handler(Looper.getMainLooper()).postDelayed(new app.dispatch2.DispatchRunnable(attempt, 12, this), 1000L);
    }

    public static void invokeTriggerTakePhotoWithVoiceWakeFlow(MainActivity activity) {
        activity.goBackToDeviceSelect();
    }

    public static void invokeOnCreateViewClickSix(MainActivity activity, View view) {
        activity.onAlbumClick(view);
    }

    public static void invokeResumeBleImportAfterReconnect(MainActivity activity) {
        activity.resumeBleImportAfterReconnectIfNeeded();
    }

    public static void invokeHandleServicesDiscovered2(MainActivity activity) {
        activity.queryDeviceInfoAfterServicesDiscovered();
    }

    public static boolean invokeShowSettingsPopupItem(MenuItem item) {
        return onSettingsMenuItemSelected(item);
    }

    public static void invokeSaveImageRecognitionResult(MainActivity activity, byte[] br) {
        activity.saveImageRecognitionResult(br);
    }

    public static void invokeUpdatePreparationDialog(MainActivity activity) {
        activity.showConnectingPreparationText();
    }

    public static void invokeUpdatePreparationDialog(MainActivity activity, String title, String message) {
        activity.updatePreparationDialog(title, message);
    }

    public static void invokeOnCreateViewClickThirteen(MainActivity activity, View view) {
        activity.onTakePhotoClick(view);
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

    // ==================== WifiConnectFragment（channelFragment）入口 ====================

    /**
     * 设备在其WiFi网络中的IP，由 WifiConnectFragment 连上设备WiFi后写入，关闭WiFi时清空
     */
    private String mDeviceIp;

    /** 连接按钮：开始自动连接设备WiFi */
    public void startWifiConnection() {
        autoConnectToDeviceWifi();
    }

    /** 重置按钮：清除连接状态、网络绑定和缓存的AP信息 */
    public void resetWifiConfig() {
        forceResetWifiConnectionState();
        resetPendingWifiApInfo();
        resetWifiApInfoDeliveryKey();
    }

    /** WiFi开关：通知设备开启或关闭AP */
    public void onWifiStateChanged(boolean enabled) {
        Log.d(TAG, "WiFi开关: " + enabled);
        sendWifiApControl(enabled);
    }

    /** 移除与设备AP的连接：释放网络绑定并断开当前WiFi */
    public void disconnectFromDeviceAP() {
        releaseDeviceWifiNetworkBinding();
        disconnectCurrentWifi();
    }

    /** 断开经WiFi与眼镜的通道：停止WebSocket重连 */
    public void disconnectIotConnection() {
        EnhancedWebSocketManager wsManager = App.getInstance().getEnhancedWebSocketManager();
        if (wsManager != null) {
            wsManager.cancelReconnect();
        }
    }

    public void setDeviceIp(String deviceIp) {
        mDeviceIp = deviceIp;
    }

    /** 与眼镜的连接管理器，关闭WiFi时由 WifiConnectFragment 断开；未创建时为 null */
    public BleConnectionManager getWifiConnectionHandler() {
        return bleConnectionManager;
    }

    /** 在 WifiConnectFragment 上显示WiFi状态：1 连接中，2 已连接，3 连接失败，其它为关闭 */
    public void updateWifiStatus(int status) {
        if (channelFragment == null || channelFragment.statusText == null) {
            return;
        }
        String text = status == 1 ? "连接中" : status == 2 ? "已连接" : status == 3 ? "连接失败" : "关闭";
        channelFragment.statusText.setText(text);
        channelFragment.statusText.setTextColor(getResources().getColor(status == 2 ? R.color.success : R.color.red));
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

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    
    private static final int PERMISSION_REQUEST_CODE = 1002;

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
        layoutModule.setOnClickListener(new com.pelverex.ai.HexUtil(this, 0));

// 保存列表
        LinearLayout layoutSave = findViewById(R.id.layout_save);
        layoutSave.setOnClickListener(new com.pelverex.ai.HexUtil(this, 7));

// 计时
        LinearLayout layoutTimer = findViewById(R.id.layout_timer);
        layoutTimer.setOnClickListener(new com.pelverex.ai.HexUtil(this, 8));

// 聊天记录
        LinearLayout layoutChatHistory = findViewById(R.id.layout_chat_history);
        // Null-checked because the layout may not contain this view; the chat-history, banner,
        // classic Bluetooth and activation views are treated the same way.
        if (layoutChatHistory != null) {
            layoutChatHistory.setOnClickListener(new com.pelverex.ai.HexUtil(this, 9));
        }

// 电子手册
        LinearLayout layoutEbook = findViewById(R.id.layout_ebook);
        layoutEbook.setOnClickListener(new com.pelverex.ai.HexUtil(this, 10));

// 找到关闭设备按钮并修改点击事件
        ImageView btnCloseDevice = findViewById(R.id.btn_close_device);
        btnCloseDevice.setOnClickListener(new com.pelverex.ai.HexUtil(this, 11));

        findViewById(R.id.btn_audio_recording).setOnClickListener(new com.pelverex.ai.HexUtil(this, 12));
        findViewById(R.id.btn_image_recognition).setOnClickListener(new com.pelverex.ai.HexUtil(this, 13));
        findViewById(R.id.btn_take_photo).setOnClickListener(new com.pelverex.ai.HexUtil(this, 14));
        findViewById(R.id.btn_video_recording).setOnClickListener(new com.pelverex.ai.HexUtil(this, 15));
        ((LinearLayout) findViewById(R.id.layout_simultaneous_interpretation)).setOnClickListener(new com.pelverex.ai.HexUtil(this, 1));
        ((LinearLayout) findViewById(R.id.layout_dialogue_translation)).setOnClickListener(new com.pelverex.ai.HexUtil(this, 2));
        ((LinearLayout) findViewById(R.id.layout_speak_double)).setOnClickListener(new com.pelverex.ai.HexUtil(this, 3));


        // 初始化连接状态显示
        tvConnectionStatus = findViewById(R.id.tv_connection_status);
        tvDeviceName = findViewById(R.id.tv_device_name);
        layoutAudioWarningBanner = findViewById(R.id.layout_audio_warning_banner);
        if (layoutAudioWarningBanner != null) {
            layoutAudioWarningBanner.setOnClickListener(new com.pelverex.ai.HexUtil(this, 4));
        }

        layoutClassicBluetoothStatus = findViewById(R.id.layout_classic_bt_status);
        tvClassicBluetoothState = findViewById(R.id.tv_classic_bt_state);
        ivClassicBluetoothStatus = findViewById(R.id.iv_classic_bt_status);
        ivClassicBluetoothArrow = findViewById(R.id.iv_classic_bt_arrow);
        if (layoutClassicBluetoothStatus != null) {
            layoutClassicBluetoothStatus.setOnClickListener(new com.pelverex.ai.HexUtil(this, 5));
        }
        // Called only after the classic Bluetooth views above are bound, so the initial state can
        // be drawn into them.
        updateClassicBluetoothStatusUI();


        btnAzureManualActivate = findViewById(R.id.btn_azure_manual_activate);
        tvAzureManualStatus = findViewById(R.id.tv_azure_manual_status);
        switchAzureManual = findViewById(R.id.switch_azure_manual);

        if (btnAzureManualActivate != null) {
            btnAzureManualActivate.setOnClickListener(new com.pelverex.ai.HexUtil(this, 6));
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
        bleScanner.listener = null;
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
                    AppUtils.showPermissionMissingDialog(this, "蓝牙", "搜索和连接设备", null);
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
        if (bleConnectionManager != null && bleConnectionManager.wifiSwitching) {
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
        boolean isDesktopMode = (VoiceWakeForegroundService.sSharedRecognizer != null)
                && VoiceWakeForegroundService.sSharedRecognizer.switchScheduled;
        if (isDesktopMode) {
            long remainingMs = 0;
            HybridSpeechRecognitionManager recognizer = VoiceWakeForegroundService.sSharedRecognizer;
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
        if (!reconnectToOriginalWifiConfiguredNetwork() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (mOriginalWifiPassword != null && !mOriginalWifiPassword.isEmpty()) {
                connectToWifi(mOriginalWifiSsid, mOriginalWifiPassword, new MainScanCallback(this), false);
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
        short checksum = HexUtil.calculateChecksum(dataForChecksum);
        // 校验和
        buffer.putShort(checksum);

        byte[] command = buffer.array();
        Log.d("ProtocolHelper", "构建AI实时语音对话事件触发请求包(0x0805), 操作: " + action + ": " + HexUtil.bytesToHex(command));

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


    /**
     * Queues command 0x0806 carrying one prompt byte. Packet layout: 0xA5 header, 2-byte length,
     * 2-byte command, type 1 (request), sequence byte, 2-byte data length 1, the prompt byte, then
     * a 2-byte checksum.
     */
    public void sendAiRealTimeVoiceDialogPrompt(int promptType) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送AI实时语音对话提示");
            return;
        }

        // 验证提示类型
        if (promptType < 0 || promptType > 2) {
            // The accepted range is 0 to 2 inclusive. Out-of-range values are logged and nothing
            // is queued or numbered.
            Log.w("MainActivity", "无效的提示类型: " + promptType);
            return;
        }

        // Fetched only after both guards pass, so rejected calls never draw a sequence number. The
        // value is later cast to byte, so only its low eight bits are sent.
        int seqNum = getSequenceNumber();

        // 构建0x0806命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 提示类型(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        // Every multi-byte field is little-endian, so command 0x0806 goes out as the bytes 06 08
        // and the length 7 as 07 00.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        // The length counts only the bytes between the length field and the checksum. Here that is
        // 7, and the whole packet is 1 + 2 + 7 + 2 = 12 bytes, which exactly fills the buffer.
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x0806);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 提示类型
        buffer.put((byte) promptType);

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        // Bytes 0 to 9 cover the header, the length field and the prompt byte, so the checksum
        // protects the whole packet. It must be taken after the last data put; taken earlier, it
        // would miss fields.
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        // After the checksum the position equals the capacity of 12, so the backing array is
        // exactly the finished packet with no unused tail.
        byte[] finalData = buffer.array();
        Log.d("ProtocolHelper", LogHelper.formatWithPrefix(promptType, "构建AI实时语音对话提示请求包(0x0806), 提示类型: ", ": ").append(HexUtil.bytesToHex(finalData)).toString());

        String promptName = getAiRealTimeVoiceDialogPromptName(promptType);
        // The label names the prompt through getAiRealTimeVoiceDialogPromptName and travels with
        // the packet in the BleCommand alongside the command code.
        addCommandToQueue(new BleCommand(0x0806, StringConcat.concat("AI实时语音对话提示: ", promptName), finalData));
    }

    /**
     * Same 12-byte layout as the prompt packet, with command 0x0A02 and a function-code byte whose
     * accepted range is 0 to 5 inclusive.
     */
    public void sendBleAudioControl(int functionCode) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送BLE音频控制");
            return;
        }

        // 验证功能码
        if (functionCode < 0 || functionCode > 5) {
            Log.w("MainActivity", "无效的功能码: " + functionCode);
            return;
        }

        int seqNum = getSequenceNumber();

        // 构建0x0A02命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 功能码(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x0A02);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 功能码
        buffer.put((byte) functionCode);

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        // The checksum again covers bytes 0 to 9, so the function code at index 9 is included.
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        byte[] finalData = buffer.array();
        Log.d("ProtocolHelper", LogHelper.formatWithPrefix(functionCode, "构建BLE音频控制请求包(0x0A02), 功能码: ", ": ").append(HexUtil.bytesToHex(finalData)).toString());

        String functionName = getBleAudioFunctionName(functionCode);
        // The label comes from getBleAudioFunctionName for the same code that was written into the
        // packet.
        addCommandToQueue(new BleCommand(0x0A02, StringConcat.concat("BLE音频控制: ", functionName), finalData));
    }

    public void sendGameMode(boolean enable) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法切换游戏模式");
            return;
        }

        // HexUtil.buildSimpleRequest takes only the command code and a sequence number, so the
        // packet carries no payload.
        byte[] bleData = HexUtil.buildSimpleRequest(0x0402, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0402, "游戏模式", bleData));
    }

    public void sendGetBatteryLevel() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取电量");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0101, getSequenceNumber());
        // The code passed to BleCommand matches the one inside the packet, so the queue entry and
        // the bytes stay consistent.
        addCommandToQueue(new BleCommand(0x0101, "获取电量", bleData));
    }

    public void sendGetDeviceName() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取设备名称");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0006, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0006, "获取设备名称", bleData));
    }

    public void sendGetProductInfo() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取产品信息");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0001, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0001, "获取产品信息", bleData));
    }

    public void sendGetProductModel() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        // This guard and the one in sendGetVersionInfo return without a log line, so a request
        // dropped while disconnected leaves no trace.
        if (writeCharacteristic == null) return;

        byte[] bleData = HexUtil.buildSimpleRequest(0x0002, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0002, "获取产品型号", bleData));
    }

    public void sendGetVersionInfo() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) return;

        byte[] bleData = HexUtil.buildSimpleRequest(0x0003, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0003, "获取版本号", bleData));
    }

    public void sendGetWifiApPassword() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取AP密码");
            return;
        }

        byte[] bleData = HexUtil.buildSimpleRequest(0x090D, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x090D, "获取AP密码", bleData));
    }

    public void sendGetWifiApSsid() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取AP SSID");
            return;
        }

        byte[] bleData = HexUtil.buildSimpleRequest(0x090C, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x090C, "获取AP SSID", bleData));
    }

    public void sendNoiseControl(int mode) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送降噪控制");
            return;
        }

        // 构建mode数据
        byte[] modeData = new byte[1];
        // The cast keeps only the low eight bits of mode. For example, 258 is sent as 2 and -1 as
        // 0xFF.
        modeData[0] = (byte) mode;

        // 使用payload构建方法
        byte[] bleData = HexUtil.buildPayloadRequest(0x0202, getSequenceNumber(), modeData);
        // HexUtil.buildPayloadRequest wraps the one-byte modeData. The label records the mode
        // value as passed in, before the cast.
        addCommandToQueue(new BleCommand(0x0202, LogHelper.formatWithSuffix(mode, "降噪控制(mode=", ")"), bleData));
    }

    public void sendRealTimeVideoRequest() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送实时视频请求");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0908, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0908, "实时视频请求", bleData));
    }

    /**
     * Builds command 0x0902 with a variable-length payload holding the UTF-8 bytes of the
     * password. Null or empty input is rejected before any packet work.
     */
    public void sendSetWifiPassword(String password) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法设置WIFI密码");
            return;
        }

        if (password == null || password.isEmpty()) {
            Log.w("MainActivity", "密码不能为空");
            return;
        }

        // The sequence number is fetched before the build is attempted, so it is taken even if the
        // build below fails.
        int currentSeq = getSequenceNumber(); // 获取序列号
        byte[] finalData = null;

        // 验证密码有效性
        if (password.isEmpty()) {
            Log.e("ProtocolHelper", "设置WIFI密码失败：密码为空");
        } else {
            try {
                // The payload length is the UTF-8 byte count, not the character count. A character
                // outside ASCII adds two to four bytes.
                byte[] passwordBytes = password.getBytes("UTF-8");
                int passwordLength = passwordBytes.length;

                // 构建完整数据包
                int totalLength = 9 + passwordLength; // 固定部分(9字节) + 密码数据
                // For the 3-byte password "abc", totalLength is 9 + 3 = 12 and the buffer holds 14
                // bytes, two more for the checksum.
                ByteBuffer buffer = ByteBuffer.allocate(totalLength + 2); // 额外2字节存放校验和
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                // 包头
                buffer.put((byte) 0xA5);

                // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据
                short bodyLength = (short) (passwordLength + 6);
                // The body is the 6 fixed bytes after the length field plus the payload. "abc"
                // gives 9, which is 14 minus the header, the length field and the checksum.
                buffer.putShort(bodyLength);

                // 命令码
                buffer.putShort((short) 0x0902);

                // 类型：请求
                buffer.put((byte) 1);

                // 序列号
                buffer.put((byte) currentSeq);

                // 数据长度
                buffer.putShort((short) passwordLength);

                // 写入密码数据
                buffer.put(passwordBytes);

                // 计算校验和（从0开始到校验和字段之前）
                byte[] dataForChecksum = new byte[totalLength];
                // The checksum covers all totalLength bytes, from the header through the last
                // password byte.
                System.arraycopy(buffer.array(), 0, dataForChecksum, 0, totalLength);
                short checksum = HexUtil.calculateChecksum(dataForChecksum);

                // 校验和
                buffer.putShort(checksum);

                // The buffer is completely filled at this point, so the array is exactly
                // totalLength + 2 bytes long.
                finalData = buffer.array();
                Log.d("ProtocolHelper", "构建设置WIFI密码请求包(0x0902), 密码长度: " + passwordLength);
            } catch (Exception e) {
                // Any exception while encoding or writing leaves finalData null, and the else
                // branch below then reports the failure instead of queuing anything.
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("构建设置WIFI密码请求包异常: "), "ProtocolHelper");
            }
        }

        // 使用完整的数据包
        if (finalData != null) {
            // The queued label contains the password text as given.
            addCommandToQueue(new BleCommand(0x0902, "设置WIFI密码: " + password, finalData));
        } else {
            Log.e("MainActivity", "构建密码数据包失败");
        }
    }

    /**
     * Same construction as the password request, but with command 0x0901 and the UTF-8 bytes of
     * the SSID as payload. "abc" again yields a 14-byte packet with body length 9.
     */
    public void sendSetWifiSsid(String ssid) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法设置WIFI SSID");
            return;
        }

        if (ssid == null || ssid.isEmpty()) {
            Log.w("MainActivity", "SSID不能为空");
            return;
        }

        int currentSeq = getSequenceNumber(); // 获取序列号
        byte[] finalData = null;

        // 验证SSID有效性
        if (ssid.isEmpty()) {
            Log.e("ProtocolHelper", "设置WIFI SSID失败：SSID为空");
        } else {
            try {
                // The SSID length field is the encoded byte count, so multi-byte characters are
                // counted by their UTF-8 size.
                byte[] ssidBytes = ssid.getBytes("UTF-8");
                int ssidLength = ssidBytes.length;

                // 构建完整数据包
                int totalLength = 9 + ssidLength; // 固定部分(9字节) + SSID数据
                ByteBuffer buffer = ByteBuffer.allocate(totalLength + 2); // 额外2字节存放校验和
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                // 包头
                buffer.put((byte) 0xA5);

                // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据
                short bodyLength = (short) (ssidLength + 6);
                buffer.putShort(bodyLength);

                // 命令码
                buffer.putShort((short) 0x0901);

                // 类型：请求
                buffer.put((byte) 1);

                // 序列号
                buffer.put((byte) currentSeq);

                // 数据长度
                buffer.putShort((short) ssidLength);

                // 写入SSID数据
                buffer.put(ssidBytes);

                // 计算校验和（从0开始到校验和字段之前）
                byte[] dataForChecksum = new byte[totalLength];
                System.arraycopy(buffer.array(), 0, dataForChecksum, 0, totalLength);
                short checksum = HexUtil.calculateChecksum(dataForChecksum);

                // 校验和
                buffer.putShort(checksum);

                finalData = buffer.array();
                // Unlike the password request, this log line prints the SSID and the full packet
                // in hex.
                Log.d("ProtocolHelper", "构建设置WIFI SSID请求包(0x0901), SSID: " + ssid + ": " + HexUtil.bytesToHex(finalData));
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("构建设置WIFI SSID请求包异常: "), "ProtocolHelper");
            }
        }

        // 使用完整的数据包
        if (finalData != null) {
            // Only a fully built packet reaches the queue. A failed build falls to the error log
            // below.
            addCommandToQueue(new BleCommand(0x0901, "设置WIFI SSID: " + ssid, finalData));
        } else {
            Log.e("MainActivity", "构建SSID数据包失败");
        }
    }

    /**
     * Records the handle, marks the BLE file transfer active, then queues command 0x0C01. It does
     * not check the write characteristic first, so the state changes and the queuing happen
     * whether or not a link exists.
     */
    public void sendStartGetFile(byte fileHandle) {
        LogHelper.logFileHandle(fileHandle, "发送开始获取文件命令，文件句柄: ", "MainActivity");
        // The current handle is overwritten on every call, including with 0.
        mCurrentTransferFileHandle = fileHandle;
        if (fileHandle != 0) {
            mLastValidTransferFileHandle = fileHandle;
        }
        // The transfer is marked active before the request is queued, so the state is already set
        // when the command is queued.
        setBleFileTransferActive(true, "send_start_get_file");

        // 使用工具类构建文件句柄请求包
        byte[] data = HexUtil.buildFileRequest(fileHandle, getSequenceNumber());

        // HexUtil.buildFileRequest supplies the packet from the handle and a fresh sequence
        // number.
        addCommandToQueue(new BleCommand(0x0C01, "开始获取文件", data));
    }

    /**
     * Queues command 0x090A using the same 12-byte layout, with a data byte of 1 to start the
     * preview or 0 to end it.
     */
    public void sendVideoPreviewControl(boolean isStart) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法控制视频预览");
            return;
        }

        int seqNum = getSequenceNumber();

        // 构建0x090A命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x090A);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 数据：01=开始，00=结束
        buffer.put((byte) (isStart ? 1 : 0));

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        byte[] finalData = buffer.array();
        Log.d("ProtocolHelper", LogHelper.formatWithPrefix(isStart ? 1 : 0, "构建视频预览控制请求包(0x090A), 操作: ", ": ").append(HexUtil.bytesToHex(finalData)).toString());

        // The label reflects the same flag that chose the data byte.
        addCommandToQueue(new BleCommand(0x090A, (isStart ? "开始视频预览" : "结束视频预览"), finalData));
    }

    /**
     * Command 0x090B, 12 bytes, with a data byte of 1 to open the AP and 0 to close it. The
     * checksum covers bytes 0 to 9, as in the other fixed packets.
     */
    public void sendWifiApControl(boolean enable) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法控制WIFI AP");
            return;
        }

        int seqNum = getSequenceNumber();

        // 构建0x090B命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x090B);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 数据：01=打开，00=关闭
        buffer.put((byte) (enable ? 1 : 0));

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        byte[] finalData = buffer.array();
        // Logs the action and the complete packet in hex before it is queued.
        Log.d("ProtocolHelper", "构建WIFI AP控制请求包(0x090B), 操作: " + (enable ? "打开" : "关闭") + ": " + HexUtil.bytesToHex(finalData));

        // The queued label names the action, matching the data byte written above.
        addCommandToQueue(new BleCommand(0x090B, (enable ? "打开WIFI AP" : "关闭WIFI AP"), finalData));
    }

    /**
     * 设置需要恢复WiFi的标志
     * @param needRestore 是否需要恢复WiFi连接
     */
    public void setNeedRestoreWifi(boolean needRestore) {
        // This only stores the flag. Nothing in the methods here reads it back.
        this.mNeedRestoreWifi = needRestore;
        Log.d("MainActivity", "设置WiFi恢复标志: " + needRestore);
    }

    /**
     * 设置WiFi AP信息回调
     * @param callback 回调接口
     */
    public void setWifiApInfoCallback(ResultCallback callback) {
        this.mWifiApInfoCallback = callback;
        // The field is assigned before the dispatch call, so that call sees the new callback.
        dispatchWifiApInfoIfReady();
    }

    /**
     * 开始音频解码
     */
    public void startAudioDecoding() {
        // The flag is set before the stream is switched on, so it is already true when
        // setBleAudioStreamActive runs.
        isAudioDecodingActive = true;
        setBleAudioStreamActive(true, "start_decoding");
        Log.d("MainActivity", "开始音频解码，本地接收已开启");
        Log.d("MainActivity_DEBUG", "startAudioDecoding被调用！isAudioDecodingActive设置为" + isAudioDecodingActive);
    }

    public void startAudioRecordingFromVoice() {
        // Work is only posted while the activity is neither finishing nor destroyed. runOnUiThread
        // runs the action at once if already on the UI thread, and otherwise posts it.
        if (!isFinishing() && !isDestroyed()) {
            runOnUiThread(new MainActionRunnable(this, 28));
            return;
        }
        Log.w("MainActivity", "MainActivity已结束，忽略语音触发的录音请求");
    }

    /**
     * Returns the flow's own result on the main thread. From any other thread it returns true as
     * soon as the action is posted, so true there means accepted, not completed.
     */
    public boolean startTakePhotoFromVoice() {
        if (!isFinishing() && !isDestroyed()) {
            // 主线程直接执行，其他线程投递到主线程
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main looper the flow runs synchronously with the source "voice" and false
                // as the second argument.
                return triggerTakePhotoWithVoiceWakeFlow("voice", false);
            }
            // commandHandler is bound to the main looper, so the action runs on the main thread
            // later, behind work already queued there.
            commandHandler.post(new MainActionRunnable(this, 29));
            return true;
        }
        Log.w("MainActivity", "MainActivity已结束，忽略语音触发的拍照请求");
        return false;
    }

    public void startVideoRecordingFromVoice() {
        if (!isFinishing() && !isDestroyed()) {
            // Uses the same lifecycle guard and runOnUiThread path as the voice-triggered
            // recording request.
            runOnUiThread(new MainActionRunnable(this, 16));
            return;
        }
        Log.w("MainActivity", "MainActivity已结束，忽略语音触发的实时录像请求");
    }

    /**
     * 停止音频解码
     */
    public void stopAudioDecoding() {
        // The flag is cleared before the stream is switched off, mirroring the order used in
        // startAudioDecoding.
        isAudioDecodingActive = false;
        setBleAudioStreamActive(false, "stop_decoding");
        Log.d("MainActivity", "停止音频解码，本地接收已关闭");
        Log.d("MainActivity_DEBUG", "stopAudioDecoding被调用！isAudioDecodingActive设置为" + isAudioDecodingActive);
    }

    /*
     * 供 Runnable / 回调等辅助类访问的静态入口：各自转发到对应的实例方法或字段。
     */
    public static int getClassicBluetoothPendingRefreshRetries(MainActivity activity) {
        return activity.classicBluetoothPendingRefreshRetries;
    }

    public static void setClassicBluetoothPendingRefreshRetries(MainActivity activity, int retries) {
        activity.classicBluetoothPendingRefreshRetries = retries;
    }

    public static Handler getClassicBluetoothEventRefreshHandler(MainActivity activity) {
        return activity.classicBluetoothEventRefreshHandler;
    }

    public static Handler getCommandHandler(MainActivity activity) {
        return activity.commandHandler;
    }

    public static void updateClassicBluetoothStatusUI(MainActivity activity) {
        activity.updateClassicBluetoothStatusUI();
    }

    public static void invokeUpdateBleConnectionUI(MainActivity activity, boolean connected) {
        activity.applyBleConnectionState(connected);
    }

    public static void runHandleInterruptedImageTransfer(MainActivity activity, String reason) {
        activity.handleInterruptedImageTransfer(reason);
    }

    public static void invokeFetchAndLogDiskCapacity(MainActivity activity, String url) {
        activity.fetchAndLogDiskCapacityInBackground(url);
    }

    public static void invokeAutoConnectToDeviceWifiStageOne(MainActivity activity) {
        activity.retryWifiApInfoFirst();
    }

    public static void invokeAutoConnectToDeviceWifiStageTwo(MainActivity activity) {
        activity.retryWifiApInfoSecond();
    }

    public static void invokeSendNextCommand(MainActivity activity) {
        activity.sendNextCommand();
    }

    public static void invokeStartBluetoothSearch(MainActivity activity) {
        activity.startBluetoothSearch();
    }

    public static void invokeShowBleReconnectingState(MainActivity activity) {
        activity.showBleReconnectingState();
    }

    public static void invokeShowBleReconnectingState2(MainActivity activity) {
        activity.showBleReconnectingStatus();
    }

    public static void invokeShowBleRestoringState(MainActivity activity) {
        activity.showBleRestoringStatus();
    }

    public static void invokeHandleServicesDiscovered(MainActivity activity) {
        activity.openAlbumAfterServicesDiscovered();
    }

    public static void callHandleServicesDiscovered(MainActivity activity, List services) {
        activity.handleServicesDiscovered(services);
    }

    public static void runRequestVideoPreparationWifiInfo(MainActivity activity) {
        activity.requestWifiInfoIfActive();
    }

    public static void runRequestVideoPreparationWifiInfo2(MainActivity activity) {
        activity.requestApPasswordIfActive();
    }

    public static void invokeRequestVideoPreparationWifiInfo(MainActivity activity) {
        activity.requestWifiInfoIfActive();
    }

    public static void invokeRequestVideoPreparationWifiInfoPair(MainActivity activity, int attempt, int maxAttempts) {
        activity.tryStartPreparationWithApInfo(attempt, maxAttempts);
    }

    public static void invokeVideoPreparationWifiInfoRequest(MainActivity activity) {
        activity.showPreparationFailedDialog();
    }

    public static void callFinishWifiRestoreFlow62(MainActivity activity) {
        activity.openWifiSettings();
    }

    public static void runFinishWifiRestoreFlow(MainActivity activity) {
        activity.showWifiRestoreFailedDialog();
    }

    public static void invokeScheduleFileTransferIdleWatchdog(MainActivity activity) {
        activity.scheduleFileTransferIdleWatchdog();
    }

    public static void invokeCheckFileTransferIdle(MainActivity activity) {
        activity.checkFileTransferIdle();
    }

    public static void invokeStartVideoRecordingFromVoice(MainActivity activity) {
        activity.startVideoRecordingFromVoiceInternal();
    }

    public static void invokeStartVideoRecording(MainActivity activity) {
        activity.startVideoRecording();
    }

    public static void callAutoConnectToDeviceWifi50(MainActivity activity) {
        activity.requestWifiApInfoWithRetries();
    }

    public static void callAutoConnectToDeviceWifi51(MainActivity activity) {
        activity.startWifiApAndRequestInfo();
    }

    public static void invokeAutoConnectToDeviceWifi(MainActivity activity) {
        activity.notifyWifiApInfoReady();
    }

    public static void invokeEnsureDeviceWifiPermissions(MainActivity activity) {
        activity.onDeviceWifiPermissionDenied();
    }

    public static void invokeDisableBleWifiProtection(MainActivity activity) {
        activity.disableBleWifiProtection();
    }

    public static void invokeMaybeShowAudioNotReadyDialog(MainActivity activity) {
        activity.onAudioNotReadyConfirmed();
    }

    public static void runBluetoothScanInternal(MainActivity activity) {
        activity.showNoDeviceFoundHint();
    }

    public static void invokeStartVideoPreparation(MainActivity activity) {
        activity.startVideoPreparation();
    }

    public static void invokeStartAudioRecordingFromVoice(MainActivity activity) {
        activity.startAudioRecordingFromVoiceInternal();
    }

    public static void runStartTakePhotoFromVoice(MainActivity activity) {
        activity.takePhotoFromVoiceFlow();
    }

    public static void invokeShowScanningDialog(MainActivity activity, DialogInterface dialog, int which) {
        activity.connectSelectedDevice(dialog, which);
    }

    public static void invokeShowScanningDialog(MainActivity activity, DialogInterface dialog) {
        activity.stopScanOnDismiss(dialog);
    }

    public static List<BluetoothDevice> getFoundDevices(MainActivity activity) {
        return activity.foundDevices;
    }

    public static void invokeUpdateDeviceDialog(MainActivity activity, List<BluetoothDevice> devices) {
        activity.updateDeviceDialog(devices);
    }

    public static void invokeWaitForOriginalWifiRestoredZero(MainActivity activity) {
        activity.waitForOriginalWifiRestored(0);
    }

    public static void invokeWaitForOriginalWifiRestored(MainActivity activity, int attempt) {
        activity.retryWaitForOriginalWifi(attempt);
    }

    public static void invokeFinishWifiRestoreFlow(MainActivity activity) {
        activity.finishWifiRestoreFlow(true, true);
    }

    public static Network getDeviceWifiNetwork(MainActivity activity) {
        return activity.mDeviceWifiNetwork;
    }

    public static void setDeviceWifiNetwork(MainActivity activity, Network network) {
        activity.mDeviceWifiNetwork = network;
    }

    public static void setDeviceWifiNetworkCallback(MainActivity activity, ConnectivityManager.NetworkCallback callback) {
        activity.mDeviceWifiNetworkCallback = callback;
    }

    public static void setActiveDeviceWifiSsid(MainActivity activity, String ssid) {
        activity.mActiveDeviceWifiSsid = ssid;
    }

    public static AlertDialog getModelDownloadDialog(MainActivity activity) {
        return activity.modelDownloadDialog;
    }

    public static AlertDialog getDeviceDialog(MainActivity activity) {
        return activity.deviceDialog;
    }

    public static TextView getTvDeviceName(MainActivity activity) {
        return activity.tvDeviceName;
    }

    public static TextView getTvBatteryInfo(MainActivity activity) {
        return activity.tvBatteryInfo;
    }

    public static PieceTracker getFileUploadManager(MainActivity activity) {
        return activity.fileUploadManager;
    }

    public static VideoFragment getVideoFragment(MainActivity activity) {
        return activity.videoFragment;
    }

    public static VlcVideoFragment getVlcVideoFragment(MainActivity activity) {
        return activity.vlcVideoFragment;
    }

    public static String getLatestWifiOperationApi(MainActivity activity) {
        return activity.mLatestWifiOperationApi;
    }

    public static byte[] getBleReceiveBuffer(MainActivity activity) {
        return activity.mBleReceiveBuffer;
    }

    public static int getBleReceiveBufferLen(MainActivity activity) {
        return activity.mBleReceiveBufferLen;
    }

    public static void setBleReceiveBufferLen(MainActivity activity, int length) {
        activity.mBleReceiveBufferLen = length;
    }

    public static boolean isCurrentFileTransferEndDispatched(MainActivity activity) {
        return activity.mCurrentFileTransferEndDispatched;
    }

    public static void resetFileTransferEndDispatched(MainActivity activity) {
        activity.mCurrentFileTransferEndDispatched = false;
    }

    public static void invokeSetBleFileTransferActive(MainActivity activity, String reason) {
        activity.setBleFileTransferActive(true, reason);
    }

    public static void invokeDispatchWifiApInfoIfReady(MainActivity activity) {
        activity.dispatchWifiApInfoIfReady();
    }

    public static void invokeTriggerVoicePhotoPendingImportCountRefreshNow(MainActivity activity) {
        activity.triggerVoicePhotoPendingImportCountRefresh();
    }

    public static void callHandleUploadFileEndInternal(MainActivity activity) {
        activity.handleUploadFileEndInternal();
    }

    public static void invokeHandleInterruptedImageTransferWithPolicy(MainActivity activity, String reason) {
        activity.handleInterruptedImageTransferWithPolicy(reason);
    }

    public static void invokeHandleImageRecognitionHttpResult(MainActivity activity, String fileName) {
        activity.handleImageRecognitionHttpResult(fileName);
    }

    public static void invokeDownloadImageRecognitionOriginal(MainActivity activity, String url, String fileName, String fileHandle) {
        activity.downloadImageRecognitionOriginal(url, fileName, fileHandle);
    }

    public static boolean isAudioDecodingActive(MainActivity activity) {
        return activity.isAudioDecodingActive;
    }

    public static void setLatestWifiOperationApi(MainActivity activity, String api) {
        activity.mLatestWifiOperationApi = api;
    }

    public static void invokeFinishAzureManualCountdown(MainActivity activity) {
        activity.finishAzureManualCountdown("开启后语音识别更准确");
    }

    public static void invokeDismissPreparationDialog(MainActivity activity) {
        activity.dismissPreparationDialog();
    }

    public static void invokeSetRealtimeVideoWebSocketDialogSuppressedFalse(MainActivity activity) {
        activity.setRealtimeVideoWebSocketDialogSuppressed(false);
    }

    public static void openRecognitionWithImage(MainActivity activity, String imagePath, String imageName) {
        activity.switchToImageRecognitionActivity(imagePath, imageName);
    }

    public static void openRecognitionWithoutImage(MainActivity activity) {
        activity.switchToImageRecognitionActivity();
    }

    public static boolean handleMenuItemClick(MainActivity activity, MenuItem item) {
        return activity.onSearchMenuItemSelected(item);
    }

    public static void invokeWaitForExistingWifiConnectionResult(MainActivity activity, int[] attempts, String ssid,
            boolean allowLockedDeviceNetwork, ChatCallback callback, Handler handler, Runnable[] runnables) {
        activity.pollExistingWifiConnection(attempts, ssid, allowLockedDeviceNetwork, callback, handler, runnables);
    }

    public static void invokeConnectToWifiWithCallback(MainActivity activity, String ssid, String password,
            boolean requireDeviceNetworkBinding, ChatCallback callback) {
        activity.connectToWifiInBackground(ssid, password, requireDeviceNetworkBinding, callback);
    }

    public static void playTtsAudio(MainActivity activity, byte[] data) {
        activity.saveDownloadedImageRecognitionResult(data);
    }

    public static void updateDeviceList(MainActivity activity, List devices) {
        forwardDeviceListUpdate(activity, devices);
    }

    public static void handleServiceError(MainActivity activity, BleScanStatus status) {
        activity.openSettingsForScanStatus(status);
    }

    public static void runWifiConnectedValidation(boolean valid, String ssid, ChatCallback callback, String error) {
        deliverWifiValidationResult(valid, ssid, callback, error);
    }

    public static void invokeValidateDeviceWifiConnectionAsync(MainActivity activity, String expectedSsid, Marker callback) {
        // 在工作线程中阻塞校验，结果交给回调
        String error = activity.validateDeviceWifiConnection(expectedSsid);
        ((WifiValidationCallback) callback).onValidated(error == null, error);
    }

    public static void handleResult(MainActivity activity, String fileName, String fileHandle) {
        activity.addImageRecognitionRemoteFileItemOnUi(fileName, fileHandle);
    }

    public static void invokeTriggerVoicePhotoPendingImportCountRefresh(int attempt) {
        refreshPendingImportCountLogged(attempt);
    }

    public static void invokeReconnectWebSocketAfterDelay() {
        reconnectWebSocket();
    }

    public static void runSaveImageRecognitionResult() {
        noOpSaveImageRecognitionResult();
    }

    public static void runCharacteristicsDialogAction(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }

    public static void runCommandInputDialogAction(MainActivity activity, EditText input, DialogInterface dialog, int which) {
        activity.sendCustomCommand(input, dialog, which);
    }

    public static void startServiceDiscovery(MainActivity activity) {
        if (activity.bleConnectionManager != null && activity.bleConnectionManager.gatt != null) {
            activity.bleConnectionManager.gatt.discoverServices();
        }
    }

    public static void updateBleConnectedState(MainActivity activity) {
        activity.updateBleConnectionUI(true);
    }

    public static void refreshConnectionViews(MainActivity activity) {
        activity.updateDeviceNameFromBluetooth(true);
    }

    public static void scheduleConnectedQueries(MainActivity activity) {
        activity.startBatteryPolling();
    }

    public static void refreshServiceState(MainActivity activity) {
        activity.refreshConnectionReadinessUi();
    }

    public static void notifyConnectionLost(MainActivity activity, String reason) {
        activity.handleBleImportInterrupted(reason);
    }

    public static void cancelPendingRequests(MainActivity activity, String reason) {
        activity.handleInterruptedImageTransferWithPolicy(reason);
    }

    public static void resetDeviceStatus(MainActivity activity) {
        activity.updateBleConnectionUI(false);
    }

    public static TextView getDeviceNameView(MainActivity activity) {
        return activity.tvDeviceName;
    }

    public static void resetConnectionLabels(MainActivity activity) {
        activity.updateClassicBluetoothStatusUI();
    }

    public static AlertDialog getStatusPopup(MainActivity activity) {
        return activity.characteristicDialog;
    }

    public static List<BluetoothGattCharacteristic> getDeviceCache(MainActivity activity) {
        return activity.availableCharacteristics;
    }

    public static void releaseAfterDisconnect(MainActivity activity) {
        activity.stopBatteryPolling();
    }

}
