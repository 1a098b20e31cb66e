/*
 * Owns one BLE GATT connection to a single device and drives connect, reconnect, MTU negotiation,
 * a one-at-a-time GATT operation queue and keep-alive, adjusting timeouts and autoConnect per
 * handset vendor. Every timer and every result for listeners is posted to mainHandler, so
 * timeouts, retries and dispatches run in order on the main looper, while gattCallback, built with
 * this manager, feeds GATT events back into these public fields and methods. Callers use connect()
 * or tryReuseConnection() first, then writeCharacteristic() or enableNotification(), which enqueue
 * work that processQueue() runs one item at a time until completeOperation() frees the slot.
 * disconnect(), closeGatt(), release() and shutdown() tear the state down to different depths.
 */
package com.pelverex.ai.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.BleGattCallback;
import com.pelverex.ai.ThreadedTask;
import compat.PermissionHelper;
import runners.SessionWatchdog;
import app.dispatch2.MessageTask;
import timeout.WriteTimeoutTask;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BleConnectionManager {
    private static final String TAG = "BLEConnectionManager";

    public final App app;

    /**
     * All timers (connect, queue, MTU, keep-alive, guard, callback) and result dispatches are
     * posted here, so they run one after another on the main thread and are cancelled with
     * removeCallbacks on this same handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The copy-on-write list lets listeners be added or removed while another thread iterates over
     * it; addListener skips a listener already present, so each is held once.
     */
    public final CopyOnWriteArrayList<BleCallback> listeners = new CopyOnWriteArrayList<>();

    public BluetoothDevice device;
    public BluetoothGatt gatt;

    /**
     * Cached link state; isConnected() and refreshConnectionState() fall back to it whenever the
     * system query is not allowed or fails.
     */
    public volatile boolean connected = false;
    public volatile boolean connecting = false;

    /** 服务是否已发现 */
    public volatile boolean servicesDiscovered = false;

    /** 是否正在发现中 */
    public volatile boolean discoveryInProgress = false;

    /**
     * True while a queued GATT operation is running; processQueue starts nothing else until
     * completeOperation clears it or closeGatt, disconnect or release reset it.
     */
    public volatile boolean operationInProgress = false;

    /**
     * FIFO of pending GATT operations; writeCharacteristic and enableNotification append to it
     * under queueLock, and processQueue polls one item at a time.
     */
    public final LinkedList<Runnable> operationQueue = new LinkedList<>();
    public final Object queueLock = new Object();

    /**
     * Drives reconnect backoff, the autoConnect choice and the connect timeout; connect() zeroes
     * it unless autoReconnectCall is set, and tryReuseConnection() and release() also zero it.
     */
    public int reconnectAttempts = 0;

    /**
     * Only shutdown() clears it in this class.
     */
    public boolean autoReconnect = true;

    /**
     * Set by disconnect(), cleared by connect() and tryReuseConnection(); while true, reconnect()
     * returns without scheduling anything.
     */
    public boolean manuallyDisconnected = false;

    /**
     * 是否使用 vivo 后台 autoConnect 模式连接。
     * vivo 设备在 reconnectAttempts >= 1 时会使用 connectGatt(autoConnect=true)。
     */
    public boolean vivoAutoConnect = false;

    /**
     * 标记当前是否为自动重连触发的连接调用。
     */
    public boolean autoReconnectCall = false;

    /**
     * Counts requestMtu() calls; once it reaches 3 no further request is sent.
     */
    public int mtuRetryCount = 0;

    /** Set by the GATT callback once an MTU request has succeeded. */
    public volatile boolean mtuConfigured = false;

    public BleConnectionTask mtuTimeoutTask;

    /**
     * serviceRetryCount and discoverFallbackDone are reset together by connect(), closeGatt(),
     * disconnect(), release() and the services-not-ready path of tryReuseConnection().
     */
    public int serviceRetryCount = 0;

    public boolean discoverFallbackDone = false;

    /**
     * Shared by scheduleCallbackTimeout() and cancelWriteTimeout(), so cancelling the write timers
     * also cancels a pending callback-timeout task.
     */
    public BleConnectionTask callbackTimeoutTask;

    public long lastConnectTime = 0;

    /**
     * Time of the last accepted requestHighPriority() call, used for its throttle window.
     */
    public long lastPriorityRequestTime = 0;

    public WriteTimeoutTask writeTimeoutTask;

    public int errorCount = 0;

    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor (0x2902).
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One callback instance is passed to every connectGatt call, so it serves successive GATT
     * objects.
     */
    public final BleGattCallback gattCallback = new BleGattCallback(this, 2);

    public Runnable connectTimeoutTask;

    public BleGattTimeoutTask queueTimeoutTask;

    public ImportKeepAliveTask keepAliveTask;

    /**
     * Set through setImportMode(); on the device checks that test it, it lengthens the queue
     * timeout, keep-alive interval, priority throttle and reconnect delays.
     */
    public volatile boolean importMode = false;

    public SessionWatchdog pendingTask;

    public BleConnectionTask wifiGuardTask;

    /**
     * Set by startWifiSwitchGuard(); while true, reconnect() keeps retrying without raising
     * reconnectAttempts.
     */
    public volatile boolean wifiSwitching = false;

    public BleConnectionManager(App app) {
        this.app = app;
    }

    public final void addListener(BleCallback listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public final void removeListener(BleCallback listener) {
        listeners.remove(listener);
    }

    public final boolean isReady() {
        return connected && servicesDiscovered;
    }

    /**
     * Asks the system BluetoothManager for the GATT profile state of the gatt's device instead of
     * trusting the cached flag, but never writes connected; refreshConnectionState() is the
     * variant that stores the answer.
     */
    public final boolean isConnected() {
        if (gatt == null || gatt.getDevice() == null) {
            return false;
        }
        // Android 12+ 需要 BLUETOOTH_CONNECT 运行时权限才能调用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionHelper.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "缺少BLUETOOTH_CONNECT权限，无法判断连接状态，使用缓存状态");
                // Without this permission the system query would throw SecurityException, so the
                // cached flag is returned instead.
                return connected;
            }
        }
        try {
            BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm != null) {
                int state = bm.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                return state == BluetoothProfile.STATE_CONNECTED;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "无法读取蓝牙连接状态，使用缓存状态: " + e.getMessage());
        }
        return connected;
    }

    /**
     * Same query as isConnected() but stores the answer in connected; a null gatt or device forces
     * connected to false, while a missing permission, a null BluetoothManager or a
     * SecurityException leave the cached value untouched.
     */
    public final boolean refreshConnectionState() {
        if (gatt == null || gatt.getDevice() == null) {
            connected = false;
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionHelper.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "缺少BLUETOOTH_CONNECT权限，无法刷新连接状态，使用缓存状态");
                return connected;
            }
        }
        try {
            BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm != null) {
                int state = bm.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                connected = state == BluetoothProfile.STATE_CONNECTED;
                return connected;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "无法读取蓝牙连接状态，使用缓存状态: " + e.getMessage());
        }
        return connected;
    }

    /**
     * Starts at most one operation: under queueLock it returns if one is running or the queue is
     * empty, otherwise marks the slot busy, arms the queue timeout and runs the next Runnable on
     * the calling thread while still holding the lock. The slot stays busy until
     * completeOperation() is called.
     */
    @SuppressLint("MissingPermission")
    public final void processQueue() {
        synchronized (queueLock) {
            if (operationInProgress || operationQueue.isEmpty()) return;
            operationInProgress = true;
            armQueueTimeout();
            Runnable r = operationQueue.poll();
            // A null entry still frees the slot through completeOperation(), which re-enters
            // processQueue; Java monitors are reentrant, so taking queueLock again on this thread
            // does not block.
            if (r != null) r.run(); else completeOperation();
        }
    }

    /**
     * Cancels the timer first so it cannot fire against the next operation, then frees the slot
     * and starts the next queued item, if any.
     */
    public final void completeOperation() {
        cancelQueueTimeout();
        synchronized (queueLock) { operationInProgress = false; }
        processQueue();
    }

    /**
     * Each operation gets a fresh window of 2500 ms, or 5000 ms in import mode on API 35+ when
     * isVivo(); the previous timer is always removed first, so only one is pending.
     */
    public final void armQueueTimeout() {
        cancelQueueTimeout();
        long timeout = 2500;
        if (importMode && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM && isVivo()) {
            timeout = 5000;
            Log.d(TAG, "vivo Android15导入场景扩展操作超时: timeout=" + timeout + "ms");
        }
        queueTimeoutTask = new BleGattTimeoutTask(this, timeout, 1);
        mainHandler.postDelayed(queueTimeoutTask, timeout);
    }

    public final void cancelQueueTimeout() {
        if (queueTimeoutTask != null) {
            mainHandler.removeCallbacks(queueTimeoutTask);
            queueTimeoutTask = null;
        }
    }

    /**
     * Picks the connect timeout from vendor and retry state, e.g. isHuaweiOrHonor() with
     * reconnectAttempts=1 gives 30000 ms, isXiaomi() with reconnectAttempts=2 gives 25000 ms, and
     * a device matching none of the checks always gets 15000 ms.
     */
    public final void armConnectTimeout() {
        cancelConnectTimeout();

        long timeout;
        //华为/荣耀设备重连时使用更宽的超时窗口
        if (isHuaweiOrHonor()) {
            if (isHuaweiOrHonor() && this.reconnectAttempts >= 1) {
                timeout = 30000; //华为/荣耀重试连接使用30秒超时
            } else {
                timeout = 12000;//华为/荣耀首次连接12秒超时
            }
        } else if (isVivo()) {
            //vivo autoConnect 模式使用更长超时，直连模式12秒
            if (BleConnectionManager.this.vivoAutoConnect) {
                timeout = 35000;
            } else {
                timeout = 12000;
            }
        } else if (isXiaomi()) {
            if (this.reconnectAttempts >= 2) {
                timeout = 25000;
            } else {
                timeout = 12000;
            }
        } else {
            timeout = 15000;
        }

        ConnectionDiagnostics.step("gatt.timeout.arm", "timeout=" + timeout + "ms retry=" + reconnectAttempts);
        // Replaces any earlier connect timer; only cancelConnectTimeout() stops it before it
        // fires.
        connectTimeoutTask = new BleGattTimeoutTask(this, timeout, 0);
        mainHandler.postDelayed(connectTimeoutTask, timeout);
    }

    public final void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            mainHandler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
    }

    /**
     * Reposts a single keep-alive task: 2000 ms by default, 4500 ms in import mode on
     * isHuaweiAl80Device(), or 5000 ms on API 35+ when isVivo().
     */
    public final void scheduleKeepAlive() {
        cancelKeepAlive();
        long interval = 2000;
        // 华为 GOA-AL80 导入场景扩大保活间隔至4500ms
        if (importMode && isHuaweiAl80Device()) {
            interval = 4500;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && isVivo()) {
            // vivo Android15 保活间隔扩大至5s
            interval = 5000;
        }
        if (interval != 2000) {
            Log.d(TAG, "导入保活节奏调整: interval=" + interval + "ms");
        }
        keepAliveTask = new ImportKeepAliveTask(this, interval);
        mainHandler.postDelayed(keepAliveTask, interval);
    }

    public final void cancelKeepAlive() {
        if (keepAliveTask != null) { mainHandler.removeCallbacks(keepAliveTask); keepAliveTask = null; }
    }

    public final void cancelPendingTask() {
        if (pendingTask != null) { mainHandler.removeCallbacks(pendingTask); pendingTask = null; }
    }

    /**
     * Clears the write timer and the callback-timeout timer together.
     */
    public final void cancelWriteTimeout() {
        if (writeTimeoutTask != null) { mainHandler.removeCallbacks(writeTimeoutTask); writeTimeoutTask = null; }
        if (callbackTimeoutTask != null) { mainHandler.removeCallbacks(callbackTimeoutTask); callbackTimeoutTask = null; }
    }

    /**
     * 尝试复用现有 GATT 连接，避免对同一设备多次 connect。
     * 仅在「当前 gatt 存在、设备地址相同、且仍处于连接状态」时复用。
     * 服务已发现时直接派发服务列表；服务尚未发现时调度兜底服务发现。
     *
     * @return true 表示已复用，调用方不应再执行 connect/connectGatt；false 表示调用方应走 connect()。
     */
    public final boolean tryReuseConnection(BluetoothDevice targetDevice) {
        // Reuse needs a live gatt whose device has the same address (compared ignoring case) and a
        // system-confirmed connected state; refreshConnectionState() also updates connected as a
        // side effect.
        if (gatt == null || gatt.getDevice() == null) {
            return false;
        }
        String targetAddr = targetDevice.getAddress();
        String gattAddr = gatt.getDevice().getAddress();
        if (targetAddr == null || gattAddr == null || !targetAddr.equalsIgnoreCase(gattAddr)) {
            return false;
        }
        if (!refreshConnectionState()) {
            return false;
        }
        Log.d(TAG, "命中同设备连接复用路径: " + targetAddr);
        ConnectionDiagnostics.step("via", "复用已有连接: " + targetAddr + " servicesDiscovered=" + servicesDiscovered);
        // Retry bookkeeping is reset as if a fresh connect had just succeeded, before
        // BleConnectionTask kind 1 is posted to the main thread.
        device = targetDevice;
        manuallyDisconnected = false;
        reconnectAttempts = 0;
        lastConnectTime = System.currentTimeMillis();
        mainHandler.post(new BleConnectionTask(this, 1));
        if (servicesDiscovered) {
            List<BluetoothGattService> services = gatt.getServices();
            if (services != null && !services.isEmpty()) {
                // With services already known, the cached list is posted as MessageTask kind 23
                // instead of rediscovering; a null or empty list falls through to the fallback
                // below.
                mainHandler.post(new MessageTask(this, 23, services));
                return true;
            }
        }
        // 服务尚未就绪，调度兜底发现
        serviceRetryCount = 0;
        discoverFallbackDone = false;
        // A zero delay posts the callback-timeout task at once; true is still returned, so the
        // caller must not call connect().
        scheduleCallbackTimeout(0);
        return true;
    }

    /**
     * Never writes directly: with no gatt it reports an error and posts a failed result, otherwise
     * it enqueues a CharacteristicWriteTask even before services are discovered, and the write
     * waits until processQueue reaches it.
     */
    @SuppressLint("MissingPermission")
    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        Log.d(TAG, "准备写入特征值: " + characteristic.getUuid());
        Log.d(TAG, "特征值属性: " + characteristic.getProperties());
        Log.d(TAG, "写入数据: " + HexUtil.toHex(data));

        if (gatt == null) {
            notifyError("GATT连接为空");
            dispatchWriteResult(characteristic, false);
            return;
        }

        // 服务未发现时不直接失败，仍将写入操作加入队列
        if (!servicesDiscovered) {
            Log.w(TAG, "服务发现未完成，将写入操作加入队列等待");
        }

        synchronized (queueLock) {
            operationQueue.add(new CharacteristicWriteTask(this, characteristic, data, 0));
        }
        processQueue();
    }

    public final void dispatchWriteResult(BluetoothGattCharacteristic characteristic, boolean success) {
        // The outcome is posted as ThreadedTask kind 4 to the main handler rather than handled
        // inline, so it runs after events already queued there.
        mainHandler.post(new ThreadedTask(this, characteristic, success, 4));
    }

    @SuppressLint("MissingPermission")
    public final void enableNotification(BluetoothGattCharacteristic characteristic) {
        // A null gatt or characteristic is only logged and nothing reaches listeners; otherwise
        // the request is queued as MessageTask kind 22 behind any pending operations.
        if (gatt == null || characteristic == null) {
            Log.e(TAG, "GATT或特征值为空，无法启用通知");
            return;
        }
        synchronized (queueLock) {
            operationQueue.add(new MessageTask(this, 22, characteristic));
        }
        processQueue();
    }

    /**
     * Entering import mode requests high priority and starts keep-alive at once; leaving it only
     * stops keep-alive.
     */
    public final void setImportMode(boolean enabled) {
        importMode = enabled;
        if (enabled) { requestHighPriority("import_mode"); scheduleKeepAlive(); }
        else cancelKeepAlive();
    }

    /**
     * Throttled: with minInterval 2000 ms, calls at t=0 and t=1500 ms send one request and drop
     * the second. The timestamp is stored before the permission check, so a call skipped for
     * missing permission still opens a new window.
     */
    public final void requestHighPriority(String reason) {
        if (gatt == null || !connected) {
            return;
        }
        long now = System.currentTimeMillis();
        long minInterval = importMode && isHuaweiAl80Device() ? 3500 : 2000;
        // 限制请求频率
        if (now - lastPriorityRequestTime < minInterval) {
            return;
        }
        lastPriorityRequestTime = now;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionHelper.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "缺少BLUETOOTH_CONNECT权限，跳过连接优先级请求");
                return;
            }
        }
        try {
            boolean requested = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            Log.d(TAG, "请求高连接优先级(" + reason + "): " + (requested ? "已发出" : "失败"));
        } catch (SecurityException e) {
            Log.w(TAG, "请求连接优先级无权限: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "请求连接优先级异常: " + e.getMessage());
        }
    }

    /**
     * Each call removes the previous guard task and posts a new one, so the 50000 ms window counts
     * from the latest call.
     */
    public final void startWifiSwitchGuard() {
        wifiSwitching = true;
        Log.d(TAG, "WiFi切换保护已启用");
        if (wifiGuardTask != null) mainHandler.removeCallbacks(wifiGuardTask);
        wifiGuardTask = new BleConnectionTask(this, 4);
        mainHandler.postDelayed(wifiGuardTask, 50000);
    }

    /**
     * The video preview has ended, so the Wi-Fi switch guard is lifted at once instead of waiting
     * for its 50000 ms timeout.
     */
    public final void onPreviewStopped() {
        if (wifiGuardTask != null) mainHandler.removeCallbacks(wifiGuardTask);
        wifiSwitching = false;
        Log.d(TAG, "视频预览已停止，WiFi切换保护已解除");
    }

    /**
     * Build fields may be null, so each becomes an empty string and is lower-cased with
     * Locale.ROOT to keep matching independent of the device language.
     */
    public static boolean isVivo() {
        String m = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT) : "";
        String b = Build.BRAND != null ? Build.BRAND.toLowerCase(java.util.Locale.ROOT) : "";
        String md = Build.MODEL != null ? Build.MODEL.toLowerCase(java.util.Locale.ROOT) : "";
        return m.contains("vivo") || b.contains("vivo") || b.contains("iqoo") || md.contains("vivo") || md.contains("iqoo");
    }

    public static boolean isXiaomi() {
        String m = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT) : "";
        String b = Build.BRAND != null ? Build.BRAND.toLowerCase(java.util.Locale.ROOT) : "";
        return m.contains("xiaomi") || b.contains("xiaomi") || b.contains("redmi");
    }

    public static boolean isHuaweiOrHonor() {
        String m = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT) : "";
        String b = Build.BRAND != null ? Build.BRAND.toLowerCase(java.util.Locale.ROOT) : "";
        return m.contains("huawei") || m.contains("honor") || b.contains("huawei") || b.contains("honor");
    }

    /**
     * Both the model match and a vendor match are required; the model is checked first, so other
     * devices return early.
     */
    public static boolean isHuaweiAl80Device() {
        String model = Build.MODEL != null ? Build.MODEL.toLowerCase(java.util.Locale.ROOT) : "";
        if (!model.contains("goa-al80")) return false;
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT) : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase(java.util.Locale.ROOT) : "";
        return manufacturer.contains("huawei") || brand.contains("huawei") || brand.contains("honor");
    }

    /**
     * Logs, records the message in ConnectionDiagnostics, then posts it as MessageTask kind 25 on
     * the main thread.
     */
    public final void notifyError(String message) {
        Log.e(TAG, message);
        ConnectionDiagnostics.step("cb.error", message);
        mainHandler.post(new MessageTask(this, 25, message));
    }

    /**
     * Classifies the message for the diagnostics session before reporting it; keyword checks run
     * in order on the lower-cased text, so the first match wins, and a message with both a
     * permission keyword and status= is recorded as no_permission.
     */
    public final void handleFailure(String message) {
        String cat = "unknown";
        if (message != null && !message.isEmpty()) {
            String msg = message.toLowerCase(java.util.Locale.ROOT);
            if (msg.contains("权限")) {
                cat = "no_permission";
            } else if (msg.contains("服务发现失败")) {
                cat = "discover_fail";
            } else if (msg.contains("mtu")) {
                cat = "mtu_fail";
            } else if (msg.contains("经典蓝牙")) {
                cat = "bond_fail";
            } else if (msg.contains("连接超时") || msg.contains("最大重连次数")) {
                cat = "gatt_timeout";
            } else {
                // 解析 "status=" 后的数字（最多7位，超过则视为无效）
                int pos = msg.indexOf("status=");
                // Reads the digits right after status=: "gatt failed status=133" gives val 133 and
                // cat gatt_status_133, while status= followed by no digit leaves status at -1 and
                // cat unknown. Six digits are accepted; a seventh digit ends the loop before
                // status is assigned, so the value is dropped.
                int status = -1;
                if (pos >= 0) {
                    pos += 7;
                    int val = 0, len = 0;
                    do {
                        if (pos >= msg.length() || !Character.isDigit(msg.charAt(pos))) {
                            if (len > 0) status = val;
                            break;
                        }
                        val = val * 10 + (msg.charAt(pos) - 48);
                        pos++;
                    } while (++len <= 6);
                }
                if (status >= 0) {
                    cat = "gatt_status_" + status;
                }
            }
        }
        // The diagnostics session is closed before the error is posted to listeners.
        ConnectionDiagnostics.endCurrentSession(cat, message);
        notifyError(message);
    }

    /**
     * Any earlier callback-timeout task is replaced; a negative delay is clamped to 0.
     */
    public final void scheduleCallbackTimeout(long delay) {
        if (callbackTimeoutTask != null) mainHandler.removeCallbacks(callbackTimeoutTask);
        callbackTimeoutTask = new BleConnectionTask(this, 5);
        mainHandler.postDelayed(callbackTimeoutTask, Math.max(0, delay));
    }

    /**
     * Starts a fresh GATT connection, tearing down any previous one. A second call while
     * connecting closes the in-flight gatt; on isVivo() or isXiaomi() it clears connecting, posts
     * MessageTask kind 26 with the device after 400 ms and returns, while other devices continue
     * straight into a new attempt.
     */
    public final void connect(BluetoothDevice newDevice) {
        if (connecting && gatt != null) {
            // 已有连接在进行中：取消旧连接再重新开始
            Log.w(TAG, "已有连接正在进行中，先取消旧连接再重新开始");
            ConnectionDiagnostics.step("gatt.reentry", "已有连接在进行中，取消旧连接后重开");
            closeGatt();
            cancelConnectTimeout();
            // vivo/小米：取消旧连接后延迟400ms再发起新连接
            if (isVivo() || isXiaomi()) {
                Log.d(TAG, (isVivo() ? "vivo" : "小米") + "设备：取消旧连接后延迟400ms再发起新连接（防止GATT僵尸状态）");
                ConnectionDiagnostics.step("gatt.reentry.delay", (isVivo() ? "vivo" : "小米") + " 取消旧连接后延迟400ms");
                connecting = false;
                mainHandler.postDelayed(new MessageTask(this, 26, newDevice), 400);
                return;
            }
        }

        Log.d(TAG, "开始连接设备: " + newDevice.getAddress());
        ConnectionDiagnostics.step("gatt.connect", "addr=" + newDevice.getAddress() + " retry=" + reconnectAttempts + " autoReconnectCall=" + autoReconnectCall);

        // Link and discovery flags are reset before anything can fail, so a failure below leaves
        // the manager not connected.
        connecting = true;
        connected = false;
        servicesDiscovered = false;
        manuallyDisconnected = false;

        serviceRetryCount = 0;
        discoverFallbackDone = false;

        // Only calls marked autoReconnectCall keep the retry count, which selects autoConnect and
        // the timeout below; other calls start from 0.
        if (!autoReconnectCall) {
            reconnectAttempts = 0;
        }
        // Cleared so armConnectTimeout() never sees a value from an earlier attempt; only the
        // isVivo() branch below sets it again.
        vivoAutoConnect = false;

        BluetoothDevice oldDevice = device;
        device = newDevice;
        // Switching to a different address (exact string comparison here) calls the hidden refresh
        // and removeBond methods on the old device through reflection; either may be missing or
        // throw, which is only logged.
        if (oldDevice != null && !oldDevice.getAddress().equals(newDevice.getAddress())) {
            Log.d(TAG, "切换设备，清除旧设备 BLE 绑定: " + oldDevice.getAddress());
            // 清除系统 BLE 缓存和旧绑定
            try {
                java.lang.reflect.Method refreshMethod = oldDevice.getClass().getMethod("refresh");
                refreshMethod.invoke(oldDevice);
                Log.d(TAG, "旧设备 BLE 缓存已清除");
            } catch (Exception e) {
                Log.w(TAG, "清除旧设备缓存失败（非关键）: " + e.getMessage());
            }
            try {
                java.lang.reflect.Method removeBondMethod = oldDevice.getClass().getMethod("removeBond");
                removeBondMethod.invoke(oldDevice);
                Log.d(TAG, "旧设备 BLE 绑定已移除");
            } catch (Exception e) {
                Log.w(TAG, "移除旧设备绑定失败（非关键）: " + e.getMessage());
            }
        }
        if (app != null) app.setWriteCharacteristic(null);

        // Closes any remaining gatt and empties the operation queue, so operations queued for the
        // previous link are dropped.
        closeGatt();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionHelper.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                handleFailure("缺少BLUETOOTH_CONNECT权限，无法连接设备");
                return;
            }
        }

        try {
            //autoConnect 策略：
            // - 华为/荣耀重连（retry>=1）：使用 autoConnect=true
            // - vivo 重连（retry>=1）：使用 autoConnect=true
            // - 小米重连（retry>=2）：使用 autoConnect=true
            // - 其他品牌/首次连接：使用 autoConnect=false，快速直连
            boolean useAutoConnect = false;
            // Example: reconnectAttempts=1 gives autoConnect=true when isHuaweiOrHonor() or
            // isVivo(), but false when isXiaomi(), which needs 2; a first attempt (0) always
            // connects directly.
            if (isHuaweiOrHonor() && this.reconnectAttempts >= 1) {
                useAutoConnect = true;
                Log.d(TAG, "华为/荣耀设备切换为 autoConnect=true 模式（后台可靠连接）");
            } else if (isVivo()) {
                //vivo 设备：reconnectAttempts >= 1 时使用 autoConnect=true
                useAutoConnect = BleConnectionManager.this.reconnectAttempts >= 1;
                this.vivoAutoConnect = useAutoConnect;
                Log.d(TAG, "vivo设备使用 autoConnect=" + useAutoConnect + " 模式"
                    + (useAutoConnect ? "（系统级后台连接，绕过电源管理限制）" : "（快速直连）")
                    + " reconnectAttempts=" + this.reconnectAttempts);
            } else if (isXiaomi()) {
                // 小米：重连次数>=2时使用 autoConnect=true
                useAutoConnect = BleConnectionManager.this.reconnectAttempts >= 2;
                Log.d(TAG, "小米设备使用 autoConnect=" + useAutoConnect + " 模式（reconnectAttempts=" + this.reconnectAttempts + "）");
            }

            //华为/荣耀设备重试3次及以上时，连接前通过反射调用 refresh 刷新蓝牙缓存，失败不阻塞连接
            if (isHuaweiOrHonor() && reconnectAttempts >= 3) {
                // From the third retry on, the target device's cache is refreshed through
                // reflection before connecting; a failure is logged and the connect goes on.
                try {
                    java.lang.reflect.Method refreshMethod = newDevice.getClass().getMethod("refresh");
                    refreshMethod.invoke(newDevice);
                    Log.d(TAG, "华为/荣耀设备：已刷新蓝牙设备缓存");
                } catch (Exception e) {
                    Log.w(TAG, "刷新蓝牙缓存失败: " + e.getMessage());
                }
            }

            //vivo设备连接前处理蓝牙设备绑定和缓存
            // reconnectAttempts<=1 或 >=3：移除绑定 + 刷新缓存
            // reconnectAttempts=2：跳过
            if (isVivo() && (reconnectAttempts <= 1 || reconnectAttempts >= 3)) {
                // For isVivo() this runs at reconnectAttempts 0, 1 and 3 or more, skipping only 2;
                // removeBond runs before refresh and each failure is logged on its own.
                try {
                    java.lang.reflect.Method removeBondMethod = newDevice.getClass().getMethod("removeBond");
                    removeBondMethod.invoke(newDevice);
                    Log.d(TAG, "vivo设备：已移除蓝牙设备绑定");
                } catch (Exception e) {
                    Log.w(TAG, "移除蓝牙绑定失败: " + e.getMessage());
                }
                try {
                    java.lang.reflect.Method refreshMethod = newDevice.getClass().getMethod("refresh");
                    refreshMethod.invoke(newDevice);
                    Log.d(TAG, "vivo设备：已刷新蓝牙设备缓存");
                } catch (Exception e) {
                    Log.w(TAG, "刷新蓝牙缓存失败: " + e.getMessage());
                }
            }

            /*
             * 连接前若系统经典蓝牙发现仍在运行：
             * 非小米设备先取消发现，延迟300ms后再发起 BLE 连接；
             * 小米设备跳过取消和延迟，直接发起 BLE 连接。
             */
            BluetoothAdapter btAdapter;
            btAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Copied into a final local so the delayed task below can capture it.
            final boolean useAutoConnectFinal = useAutoConnect;
            String connectMode = "autoConnect=" + useAutoConnect
                    + " retry=" + this.reconnectAttempts
                    + " huawei=" + isHuaweiOrHonor()
                    + " vivo=" + isVivo()
                    + " xiaomi=" + isXiaomi()
                    + " classicDiscovering=" + (btAdapter != null && btAdapter.isDiscovering());
            ConnectionDiagnostics.step("gatt.mode", connectMode);

            // When discovery is running and the device is not isXiaomi(), discovery is cancelled
            // and ThreadedTask kind 3 is posted after 300 ms with the device and autoConnect
            // choice; this call returns without creating a gatt or arming the connect timeout, and
            // connecting stays true.
            if (btAdapter != null && btAdapter.isDiscovering()) {
                if (!isXiaomi()) {
                    // 仅非小米设备：取消并延迟300ms后再发起
                    Log.w(TAG, "经典蓝牙发现仍在运行，取消并延迟300ms后发起BLE连接（防止无线电冲突）");
                    ConnectionDiagnostics.step("gatt.classicDiscovery", "发现中，cancelDiscovery + 300ms 后再连");
                    btAdapter.cancelDiscovery();
                    final BluetoothDevice targetDevice = newDevice;
                    mainHandler.postDelayed(new ThreadedTask(this, targetDevice, useAutoConnectFinal, 3), 300);
                    return;
                } else {
                    // 小米设备：跳过取消发现+延迟，直接连接
                    Log.w(TAG, "小米设备：经典蓝牙发现仍在运行，跳过取消+延迟，直接发起BLE连接（复用BLE扫描上下文）");
                    ConnectionDiagnostics.step("gatt.classicDiscovery", "小米：发现中，跳过取消直连");
                }
            }

            //直接发起 BLE GATT 连接
            if (gatt == null) {
                // gatt is always null here after closeGatt(); the connect timeout is armed only
                // after connectGatt returns, and vivoAutoConnect is already set, so the timeout
                // matches the chosen mode.
                gatt = newDevice.connectGatt(app, useAutoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
                ConnectionDiagnostics.step("gatt.connectGatt", "直接发起 autoConnect=" + useAutoConnect);
                armConnectTimeout();
                Log.d(TAG, "正在连接设备: " + newDevice.getAddress() + ", autoConnect=" + useAutoConnect);
            }
        } catch (SecurityException e) {
            handleFailure("连接设备时无权限: " + e.getMessage());
            gatt = null;
            return;
        }

        // Reached with a null gatt when connectGatt returned null; the SecurityException and
        // early-return paths above never get here.
        if (gatt == null) {
            handleFailure("无法创建GATT连接");
        }
    }

    /**
     * Marks manuallyDisconnected so reconnect() refuses, clears all flags, timers and the queue,
     * and asks the gatt to disconnect while keeping the object open; closeGatt() or release()
     * close it.
     */
    public final void disconnect() {
        manuallyDisconnected = true;
        connected = false;
        servicesDiscovered = false;
        discoveryInProgress = false;
        serviceRetryCount = 0;
        discoverFallbackDone = false;
        synchronized (queueLock) { operationInProgress = false; operationQueue.clear(); }
        cancelQueueTimeout();
        cancelConnectTimeout();
        cancelPendingTask();
        cancelMtuTimeout();
        cancelWriteTimeout();
        cancelKeepAlive();
        importMode = false;
        if (gatt != null) {
            try { gatt.disconnect(); } catch (SecurityException e) { Log.e(TAG, "断开GATT时无权限: " + e.getMessage()); }
        }
    }

    /**
     * Schedules one reconnect through BleConnectionTask kind 2 after a backoff. Outside the WiFi
     * guard the count rises first and the base delay doubles per retry: 2000, 4000, 8000, then
     * stays at 8000 ms; in import mode on isHuaweiAl80Device() it is 1200, 2400, then capped at
     * 4000 ms.
     */
    public final void reconnect() {
        if (device == null || manuallyDisconnected) {
            Log.d(TAG, "无法重连：设备为空或手动断开");
            return;
        }

        long delay = 2000;
        //WiFi切换保护期间：保持重试但不增加计数
        if (wifiSwitching) {
            Log.d(TAG, "WiFi保护期内尝试重连，保持持续重试不增加次数");
        } else {
            reconnectAttempts++;

            if (importMode && isHuaweiAl80Device()) {
                delay = 1200;
                if (reconnectAttempts > 1) {
                    delay = Math.min(1200 * (1L << (reconnectAttempts - 1)), 4000);
                }
            } else {
                if (reconnectAttempts > 1) {
                    delay = Math.min(2000 * (1L << (reconnectAttempts - 1)), 8000);
                }
            }

            Log.d(TAG, "尝试第 " + reconnectAttempts + " 次重连，延迟=" + delay + "ms");
        }

        // The old gatt is closed and its timers cancelled before the wait starts, so nothing from
        // the previous attempt fires during the delay.
        closeGatt();
        cancelConnectTimeout();
        cancelMtuTimeout();
        cancelWriteTimeout();
        cancelPendingTask();
        cancelKeepAlive();

        long extraDelay = 0;
        String vendor = null;
        if (isHuaweiOrHonor()) {
            extraDelay = 800;
            vendor = "华为/荣耀";
        } else if (isVivo()) {
            extraDelay = 1000;
            vendor = "vivo";
        } else if (isXiaomi()) {
            extraDelay = 700;
            vendor = "小米";
        }
        // Vendor padding is added after the backoff, e.g. isVivo() on the first retry gives 2000 +
        // 1000 = 3000 ms; during the WiFi guard the base stays 2000 ms.
        long totalDelay = delay + extraDelay;
        if (extraDelay > 0)
            Log.d(TAG, vendor + "设备重连额外等待 " + extraDelay + "ms，总延迟=" + totalDelay + "ms");
        ConnectionDiagnostics.step("gatt.reconnect", "第 " + reconnectAttempts + " 次重连，延迟=" + totalDelay + "ms"
                + (extraDelay > 0 ? "（含" + vendor + "额外等待 " + extraDelay + "ms）" : ""));
        mainHandler.postDelayed(new BleConnectionTask(this, 2), totalDelay);
    }

    /**
     * Disconnects then closes, drops the reference even if either call throws, and resets
     * discovery state and the queue. It leaves connected, connecting and the connect timer as they
     * are; connect() and reconnect() cancel that timer themselves.
     */
    public final void closeGatt() {
        cancelMtuTimeout();
        cancelWriteTimeout();
        cancelKeepAlive();
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) { Log.e(TAG, "清理GATT连接时无权限: " + e.getMessage()); }
            catch (Exception e) { Log.e(TAG, "清理GATT连接异常: " + e.getMessage()); }
            gatt = null;
        }
        servicesDiscovered = false;
        discoveryInProgress = false;
        serviceRetryCount = 0;
        discoverFallbackDone = false;
        synchronized (queueLock) { operationInProgress = false; operationQueue.clear(); }
        cancelQueueTimeout();
    }

    /**
     * Requests a 512-byte MTU at most three times. A sent request arms BleConnectionTask kind 3
     * after 5000 ms; a rejected one posts kind 0 after 1000 ms while the count is below 3; a
     * SecurityException is only logged and schedules no retry.
     */
    public final void requestMtu() {
        if (gatt == null || !connected) {
            Log.w(TAG, "GATT未连接，无法请求MTU");
            return;
        }

        if (mtuRetryCount >= 3) {
            Log.w(TAG, "MTU请求已达最大次数，继续使用默认MTU");
            //MTU请求已达上限：华为/荣耀设备在服务未发现且未做过兜底时触发服务发现兜底
            if (isHuaweiOrHonor() && !servicesDiscovered && !discoverFallbackDone) {
                // Once the cap is hit, isHuaweiOrHonor() devices with no discovered services and
                // no finished fallback get the callback-timeout task posted at once.
                Log.d(TAG, "华为/荣耀设备：MTU已达最大尝试次数，触发服务发现兜底");
                scheduleCallbackTimeout(0);
            }
            return;
        }

        mtuRetryCount++;
        Log.d(TAG, "请求MTU (第" + mtuRetryCount + "次): " + 512 + " 字节");

        try {
            boolean result = gatt.requestMtu(512);
            if (result) {
                Log.d(TAG, "MTU请求已发送");

                cancelMtuTimeout();
                mtuTimeoutTask = new BleConnectionTask(this, 3);
                mainHandler.postDelayed(mtuTimeoutTask, 5000);
            } else {
                Log.w(TAG, "MTU请求发送失败");
                if (mtuRetryCount < 3) {
                    mainHandler.postDelayed(new BleConnectionTask(this, 0), 1000);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "请求MTU时无权限: " + e.getMessage());
        }
    }

    public final void cancelMtuTimeout() {
        if (mtuTimeoutTask != null) {
            mainHandler.removeCallbacks(mtuTimeoutTask);
            mtuTimeoutTask = null;
        }
    }

    /**
     * Resets every flag, counter and timer and closes the gatt without a disconnect call first;
     * unlike disconnect() it leaves manuallyDisconnected and autoReconnect unchanged.
     */
    public final void release() {
        connected = false;
        connecting = false;
        servicesDiscovered = false;
        discoveryInProgress = false;
        serviceRetryCount = 0;
        discoverFallbackDone = false;
        synchronized (queueLock) { operationInProgress = false; operationQueue.clear(); }
        cancelQueueTimeout();
        cancelConnectTimeout();
        cancelPendingTask();
        cancelMtuTimeout();
        cancelWriteTimeout();
        cancelKeepAlive();
        importMode = false;
        reconnectAttempts = 0;
        errorCount = 0;
        lastConnectTime = 0;

        if (gatt != null) {
            try { gatt.close(); } catch (SecurityException e) { Log.e(TAG, "关闭GATT时无权限: " + e.getMessage()); }
            gatt = null;
        }
    }

    /**
     * Auto-reconnect is turned off before disconnecting; the gatt is disconnected but not closed.
     */
    public final void shutdown() {
        autoReconnect = false;
        disconnect();
    }
}
