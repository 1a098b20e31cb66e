/*
 * Tracks one classic Bluetooth audio device and drives the SCO voice link through AudioManager.
 * The constructor takes the adapter and audio service, asks for A2DP and headset profile proxies
 * when connect permission is granted, registers a receiver for adapter, bond, ACL, SCO and profile
 * events, and posts a one-shot monitor on the main looper. Connection state is held in shared
 * fields (connectedDevice, audioConnected, audioProfileConnected, lastAddress and the retry
 * counters), and the connect, refresh, SCO-event and disconnect paths all read and rewrite them.
 * SCO starts only on demand, through requestSco for a feature or establishTtsSco for speech, and
 * each start pairs with a release (stopSco, prepareTtsSco). Five compatibility flags, changed
 * through synchronized setters, suppress SCO upkeep and reconnects while any of them is on, unless
 * TTS keep-alive is active. Turning the last flag off schedules a restore or an auto-reconnect.
 */
package com.pelverex.ai.service;

import android.content.pm.PackageManager;
import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import compat.PermissionCompat;

import app.dispatch2.DispatchRunnable;

import logging.LogUtil;

import app.receiver.DispatchingReceiver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * All state sits in public mutable fields, and every task object is built with this instance. Any
 * holder of the instance can therefore change connection state without going through these
 * methods, so any new invariant must tolerate outside writes.
 */
public final class BluetoothScoManager {

    // Classic audio service UUIDs: audio sink, handsfree, headset.
    public static final UUID A2DP_SINK_UUID = UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb");

    public static final UUID HFP_UUID = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb");

    public static final UUID HEADSET_UUID = UUID.fromString("00001108-0000-1000-8000-00805f9b34fb");

    /**
     * waitForScoThenRun uses the first entry, 150 ms, as the delay before its first ScoRouteTask
     * check.
     */
    public static final long[] RETRY_DELAYS_MS = {150L, 300L};

    /**
     * Created lazily by setInvitationProtection. It carries the single protectionTask that is
     * posted 15 s after protection is switched on.
     */
    public Handler protectionHandler;
    /**
     * The monitor handler and task are built once, and the task is posted a single time, 5 s after
     * construction. The reconnect task is posted only by triggerAutoReconnect.
     */
    public final Handler monitorHandler;
    public final BluetoothMonitorTask monitorTask;
    public final Handler reconnectHandler;
    public final BluetoothMonitorTask reconnectTask;

    /**
     * preheatSco posts this task with an 8 s delay and replaces any earlier copy.
     * runAndClearPending and cancelScoPreheat remove it and set it to null, so a non-null value
     * means a preheat timer may still be pending.
     */
    public BluetoothMonitorTask preheatTask;
    public Handler preheatHandler;
    /**
     * prepareTtsSco posts this task 1 s ahead. establishTtsSco and preheatSco remove it, so a new
     * utterance that starts within that second keeps the task from running.
     */
    public BluetoothMonitorTask ttsScoTask;
    public Handler ttsScoHandler;

    public BluetoothCallbackTask protectionTask;

    public final Context appContext;
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Can be null at any time. Every notification site checks it before calling.
     */
    public ConnectionCallback callback;
    public boolean receiverRegistered = false;
    public BluetoothA2dp a2dpProxy;
    public BluetoothHeadset headsetProxy;
    /**
     * Cached notion of the device carrying audio. isDeviceConnectedWithCacheCheck,
     * refreshConnectionState and handleAudioDisconnect clear it when the profile queries no longer
     * list that device.
     */
    public BluetoothDevice connectedDevice = null;
    public boolean audioConnected = false;
    public boolean adapterEnabled = false;
    public BluetoothSocket rfcommSocket = null;
    /**
     * Set to true only when a reflective profile connect request is accepted or
     * correctConnectionCache confirms a profile link. Together with connectedDevice, it gates
     * establishTtsSco, the compat-mode restores and the SCO reconnect rule.
     */
    public boolean audioProfileConnected = false;
    /**
     * handleScoAudioState caps this at 5. It resets to 0 when SCO connects, on every compat-mode
     * toggle and in onAudioConnectionEstablished.
     */
    public int scoRetryCount = 0;
    /**
     * Counts connectProfilesWithRetry attempts. When it reaches 3, that method resets it to 0 and
     * hands over to connect task variant 5.
     */
    public int profileRetryCount = 0;
    /**
     * The address that auto-reconnect aims at. triggerAutoReconnect does nothing while this is
     * null, and createAudioConnection records it even when compat mode blocks the attempt.
     */
    public String lastAddress = null;
    /**
     * The compatibility flags are volatile, so reads outside the synchronized setters, such as in
     * handleAudioDisconnect, see the latest value.
     */
    public volatile boolean invitationProtection = false;
    public volatile boolean bleCompatMode = false;
    public String bleReason = "";
    /**
     * Set by establishTtsSco and cleared by prepareTtsSco. While it is true, isCompatModeActive
     * reports false whatever the other flags say, so SCO upkeep keeps running during speech.
     */
    public volatile boolean ttsKeepAlive = false;
    public String preheatReason = null;
    public volatile boolean mediaCompatMode = false;
    public String mediaReason = "";
    public volatile boolean speakerCompatMode = false;
    public String speakerReason = "";
    public volatile boolean externalCompatMode = false;
    public String externalReason = "";
    /**
     * An explicit feature hold on SCO. requestSco sets it and stopSco clears it. While it is true,
     * prepareTtsSco leaves the link and keep-alive alone, and gentleScoRestore is allowed to act.
     */
    public volatile boolean scoRequested = false;
    public String scoRequestReason = "";
    public final AudioManager audioManager;
    public Handler keepAliveHandler;
    public ScoRouteTask keepAliveTask;

    public Handler communicationHandler;
    public ScoRouteTask communicationTask;
    /**
     * The runnable that waitForScoThenRun is waiting to run. cancelPendingTts clears it together
     * with the posted communicationTask.
     */
    public Runnable pendingCommunicationAction;

    /**
     * Wall-clock time of the last connectHfp attempt that got past the throttle. It enforces a 2 s
     * minimum gap between attempts.
     */
    public long lastConnectAttemptTime = 0L;

    public final BluetoothLogManager stateHolder = BluetoothLogManager.getInstance();

    /**
     * A single receiver instance built with this manager and code 11. The constructor registers it
     * on the application context.
     */
    public final DispatchingReceiver stateReceiver = new DispatchingReceiver(this, 11);

    public BluetoothScoManager(Context context) {
        // The application context is stored before anything else because hasConnectPermission, the
        // profile proxies and the receiver registration all use it. Using it also keeps an
        // Activity from being held by long-lived registrations.
        this.appContext = context.getApplicationContext();

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        // On API 31+, reading adapter state needs BLUETOOTH_CONNECT. Without that permission,
        // adapterEnabled stays false and no proxies are requested until a later initProfileProxies
        // call, for example from connectHfp or connectProfilesWithRetry.
        if (bluetoothAdapter != null && hasConnectPermission()) {
            adapterEnabled = isBluetoothEnabled();
            initProfileProxies();
        } else if (bluetoothAdapter != null) {
            Log.w("SystemBluetoothManager", "缺少 BLUETOOTH_CONNECT 权限，跳过蓝牙状态与 Profile 初始化");
        }

        // The filter covers adapter on/off, bond changes, ACL link changes, the SCO audio state
        // broadcast and both profile connection changes. Together these are the events that can
        // invalidate the cached connection fields.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

            try {
                // A failure is only logged and receiverRegistered stays false. In that case the
                // manager gets no broadcasts, and state changes are seen only through explicit
                // refresh calls.
                appContext.registerReceiver(stateReceiver, filter);
                receiverRegistered = true;
                Log.d("SystemBluetoothManager", "蓝牙广播接收器已注册");
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("注册广播接收器失败: "),
                        "SystemBluetoothManager");
            }
        } else {
            Log.d("SystemBluetoothManager", "广播接收器已注册，跳过重复注册");
        }

        // Runs once at construction to log bonded devices and, if audio is already flagged with a
        // callback present, post the UI notification.
        notifyConnectedDeviceState();

        monitorHandler = new Handler(Looper.getMainLooper());
        monitorTask = new BluetoothMonitorTask(this, 0);
        // A one-shot posting on the main looper, 5 s after construction. No code here posts it
        // again.
        monitorHandler.postDelayed(monitorTask, 5000L);
        Log.d("SystemBluetoothManager", "连接监控已启动");

        reconnectHandler = new Handler(Looper.getMainLooper());
        // Built now but posted only by triggerAutoReconnect, so reconnects stay idle until a
        // disconnect or compat-mode exit asks for one.
        reconnectTask = new BluetoothMonitorTask(this, 1);
        Log.d("SystemBluetoothManager", "自动重连机制已初始化");
    }

    /**
     * Returns true for equipment kinds 1, 2, 8 and 9 reported by App, and false when no App
     * instance exists. It gates preheatSco, playTtsWithAudioRoute, waitForScoThenRun and the
     * release step of cancelScoPreheat.
     */
    public static boolean isSupportedEquipment() {
        App app = App.getInstance();
        if (app == null) {
            return false;
        }
        int kind = app.getEquipmentKind();
        if (kind == 1 || kind == 2) {
            return true;
        }
        return kind == 8 || kind == 9;
    }

    public static boolean isHuaweiOrHonor() {
        // Build.MANUFACTURER is upper-cased before two substring matches, so differences in letter
        // case in the reported name do not change the result.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        return manufacturer.contains("HUAWEI") || manufacturer.contains("HONOR");
    }

    /**
     * Equipment kinds 6 and 3. These take the loudspeaker branch of playTtsWithAudioRoute and are
     * skipped by preheatSco.
     */
    public static boolean isSpecialEquipment() {
        App app = App.getInstance();
        if (app == null) {
            return false;
        }
        int kind = app.getEquipmentKind();
        return kind == 6 || kind == 3;
    }

    public static boolean isHuaweiOnAndroid12Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isHuaweiOrHonor();
    }

    public static int getPreferredAudioMode() {
        // Returns 3 for special equipment and 0 otherwise.
        return isSpecialEquipment() ? 3 : 0;
    }

    public static String describeCommunicationDevice(BluetoothScoManager manager) {
        // isCommunicationDeviceBluetooth returns null below API 31, without an AudioManager, or
        // when the query fails. This guard therefore keeps getCommunicationDevice, which needs API
        // 31, from being reached on older systems.
        if (manager.isCommunicationDeviceBluetooth() == null) {
            return "查询不可用";
        }
        AudioManager audioManager = manager.audioManager;
        if (audioManager == null) {
            return "audioManager=null";
        }
        try {
            AudioDeviceInfo info = audioManager.getCommunicationDevice();
            // Returns the numeric device type as text, or the literal "null" when no communication
            // device is set.
            return info == null ? "null" : String.valueOf(info.getType());
        } catch (Exception e) {
            return "查询异常";
        }
    }

    /**
     * A static handler for the SCO audio state broadcast. ERROR clears audioConnected and reports
     * without retrying, and CONNECTED marks audio up and resets the retry count. DISCONNECTED
     * first respects compat mode. It then defers when the app is in the background during a call,
     * and otherwise retries while a device and profile are known and SCO is still wanted. Any
     * other state returns with no change.
     */
    public static void handleScoAudioState(BluetoothScoManager manager, int state) {
        if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
            Log.e("SystemBluetoothManager", "SCO音频状态错误");
            manager.audioConnected = false;
            if (manager.callback != null) {
                manager.callback.onError("SCO音频连接错误");
            }
            return;
        }
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            Log.d("SystemBluetoothManager", "SCO音频已连接");
            manager.audioConnected = true;
            manager.scoRetryCount = 0;
            // onConnected3 fires only when a device is cached. An SCO connect with an empty cache
            // only updates the flags.
            if (manager.callback != null && manager.connectedDevice != null) {
                manager.callback.onConnected3();
            }
            return;
        }
        if (state != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            return;
        }
        Log.d("SystemBluetoothManager", "SCO音频已断开");
        manager.audioConnected = false;
        // Compat mode is checked before the background test, so a suppressed manager never starts
        // the deferred check chain.
        if (manager.isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "兼容模式生效，忽略SCO断开重连，reason=" + manager.describeCompatReasons());
            return;
        }
        AudioManager audioManager = manager.audioManager;
        if (audioManager != null && !isAppInForeground()) {
            int mode = audioManager.getMode();
            // In call / in communication while the app is not in the foreground: another app owns the call audio.
            if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
                Log.i("SystemBluetoothManager", "检测到后台疑似第三方通话，暂缓SCO重连，避免抢占微信首拨上行");
                // Starts a chain of up to 20 checks spaced 3 s apart, which is about a 60 s
                // window, instead of retrying at once and taking the link back from the active
                // call.
                manager.scheduleScoReconnect(20);
                if (manager.callback != null) {
                    manager.callback.onTimeout();
                }
                return;
            }
        }
        // A retry needs a cached device, a profile link and a live reason (a feature hold or TTS
        // keep-alive). A plain disconnect with neither reason only reports onTimeout below.
        if (manager.connectedDevice != null && manager.audioProfileConnected
                && (manager.scoRequested || manager.ttsKeepAlive)) {
            // For example, with the count at 0, five disconnects post retries 1 through 5. The
            // sixth disconnect stops SCO through stopSco, which clears scoRequested, and reports
            // an error. The count stays at 5 until SCO connects again or a compat toggle resets
            // it.
            if (manager.scoRetryCount < 5) {
                manager.scoRetryCount++;
                // TTS keep-alive retries at once because speech is waiting for the route. Feature
                // requests wait 3 s between attempts.
                long delay = manager.ttsKeepAlive ? 0L : 3000L;
                Log.d("SystemBluetoothManager", "SCO按需重连 (尝试次数: " + manager.scoRetryCount
                        + "/5, 延迟: " + delay + "ms, 原因: " + manager.scoRequestReason + ")");
                new Handler(Looper.getMainLooper()).postDelayed(new BluetoothCallbackTask(manager, 1), delay);
            } else {
                Log.w("SystemBluetoothManager", "SCO重连次数已达上限，停止重连，原因: " + manager.scoRequestReason);
                manager.stopSco();
                if (manager.callback != null) {
                    manager.callback.onError("SCO音频连接失败，请检查设备状态");
                }
            }
        }
        // Every DISCONNECTED event that gets this far reports onTimeout, including the cases where
        // a retry was just posted or the limit error was just sent.
        if (manager.callback != null) {
            manager.callback.onTimeout();
        }
    }

    public static boolean isAudioDevice(BluetoothDevice device) {
        // Either a matching device class or an audio keyword in the name is enough. A null name
        // leaves only the class test. The result decides between the profile path and RFCOMM in
        // createAudioConnection.
        int deviceClass = device.getBluetoothClass().getDeviceClass();
        // Audio/video classes: wearable headset, handsfree, headphones, loudspeaker, car audio.
        boolean isAudioDevice = deviceClass == 1028 || deviceClass == 1032 || deviceClass == 1048 || deviceClass == 1044 || deviceClass == 1056;
        String deviceName = device.getName();
        // Each keyword test lower-cases the name, so "Headset", "HEADSET" and "headset" all match.
        boolean hasAudioKeyword = deviceName != null && (deviceName.toLowerCase().contains("headset") || deviceName.toLowerCase().contains("headphone") || deviceName.toLowerCase().contains("speaker") || deviceName.toLowerCase().contains("audio") || deviceName.toLowerCase().contains("earphone"));
        Log.d("SystemBluetoothManager", "设备类型检查: " + deviceName + " - 设备类: " + deviceClass + " - 是音频设备: " + isAudioDevice + " - 包含音频关键词: " + hasAudioKeyword);
        return isAudioDevice || hasAudioKeyword;
    }

    public static boolean isAppInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the importance of the current process. Both foreground and
            // visible count as in front.
            ActivityManager.getMyMemoryState(info);
            return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        } catch (Exception e) {
            // A failed query counts as background. That makes handleScoAudioState defer during
            // calls and makes setExternalCallCompatMode skip its restore.
            return false;
        }
    }

    /**
     * ttsKeepAlive overrides all five flags. For example, with bleCompatMode and ttsKeepAlive both
     * true this returns false, so SCO upkeep continues while speech is playing. It is synchronized
     * with the setters so a check never sees a half-applied toggle.
     */
    public final synchronized boolean isCompatModeActive() {
        if (ttsKeepAlive) {
            return false;
        }
        return invitationProtection || bleCompatMode || mediaCompatMode || speakerCompatMode || externalCompatMode;
    }

    public final synchronized String describeCompatReasons() {
        // Parts are joined with ", " in a fixed order, for example "ble=x, media=y". Invitation
        // protection carries no reason text. The result is "none" when no flag is set, and reasons
        // can still appear while ttsKeepAlive makes the mode inactive.
        StringBuilder sb = new StringBuilder();
        if (invitationProtection) {
            sb.append("invitation_protection");
        }
        if (bleCompatMode) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("ble=").append(bleReason);
        }
        if (mediaCompatMode) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("media=").append(mediaReason);
        }
        if (speakerCompatMode) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("speaker=").append(speakerReason);
        }
        if (externalCompatMode) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("external=").append(externalReason);
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    public final boolean hasConnectPermission() {
        // Below API 31 the connect permission is granted at install time, so it counts as present.
        // On newer systems, a result of 0 means granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Never returns null. Missing adapter, missing permission, a null result or a
     * SecurityException all give an empty set, so callers can loop without checks.
     */
    public final Set<BluetoothDevice> getBondedDevices() {
        if (bluetoothAdapter == null || !hasConnectPermission()) {
            return Collections.emptySet();
        }
        try {
            Set<BluetoothDevice> result = bluetoothAdapter.getBondedDevices();
            return result == null ? Collections.<BluetoothDevice>emptySet() : result;
        } catch (SecurityException e) {
            Log.w("SystemBluetoothManager", "读取已配对设备失败: " + e.getMessage());
            return Collections.emptySet();
        }
    }

    /**
     * Nearly every operation starts with this check. Without permission the manager therefore acts
     * as if Bluetooth were switched off, rather than failing on a SecurityException.
     */
    public final boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null || !hasConnectPermission()) {
            return false;
        }
        try {
            return bluetoothAdapter.isEnabled();
        } catch (SecurityException e) {
            Log.w("SystemBluetoothManager", "读取蓝牙开关状态失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * getProfileProxy delivers the proxy later, through the listener, not as a return value. That
     * is why connectHfp returns right after calling this and connectProfilesWithRetry checks again
     * 1.5 s later. Each profile has its own try block, so one failure does not block the other.
     */
    public final void initProfileProxies() {
        Context context = appContext;
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            return;
        }
        try {
            adapter.getProfileProxy(context, new BluetoothProfileListener(this, 0), BluetoothProfile.A2DP);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("初始化A2DP Profile失败: "),
                    "SystemBluetoothManager");
        }
        try {
            adapter.getProfileProxy(context, new BluetoothProfileListener(this, 1), BluetoothProfile.HEADSET);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("初始化Headset Profile失败: "),
                    "SystemBluetoothManager");
        }
    }

    /**
     * Counts only SCO outputs. An A2DP-only device makes this false while hasBluetoothOutputDevice
     * is true.
     */
    public final boolean isScoOutputAvailable() {
        if (audioManager == null) return false;
        try {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("查询SCO输出设备失败: "),
                    "SystemBluetoothManager");
        }
        return false;
    }

    /**
     * A diagnostic string such as "[uuid1,uuid2]". It gives "no-permission" without adapter or
     * permission, "null" when the device has no cached UUIDs, and "err:" plus the exception class,
     * for example for an address the adapter rejects.
     */
    public final String getRemoteUuids(String address) {
        if (bluetoothAdapter == null || !hasConnectPermission()) {
            return "no-permission";
        }
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) {
                return "null";
            }
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < uuids.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(uuids[i] == null ? "null" : uuids[i].toString());
            }
            sb.append(']');
            return sb.toString();
        } catch (Exception e) {
            return "err:".concat(e.getClass().getSimpleName());
        }
    }

    /**
     * Tri-state result. Null means the answer is unknown (below API 31, no AudioManager, or a
     * failed query), so callers use Boolean.TRUE.equals to treat unknown as not routed to
     * Bluetooth.
     */
    public final Boolean isCommunicationDeviceBluetooth() {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null;
        }
        try {
            AudioDeviceInfo info = audioManager.getCommunicationDevice();
            return info != null && info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("查询通话音频设备失败: "),
                    "SystemBluetoothManager");
            return null;
        }
    }

    /**
     * enable() is called only when the adapter is off. An adapter that is already on reports
     * onCancelled, and missing permission is only logged with no callback.
     */
    public final void enableBluetooth() {
        if (bluetoothAdapter == null) {
            Log.e("SystemBluetoothManager", "设备不支持蓝牙");
            if (callback != null) {
                callback.onError("设备不支持蓝牙");
            }
        } else if (!hasConnectPermission()) {
            Log.w("SystemBluetoothManager", "缺少 BLUETOOTH_CONNECT 权限，无法启用蓝牙");
        } else if (!isBluetoothEnabled()) {
            boolean success = bluetoothAdapter.enable();
            Log.d("SystemBluetoothManager", "启用蓝牙: " + success);
        } else {
            Log.d("SystemBluetoothManager", "蓝牙已启用");
            if (callback != null) {
                callback.onCancelled();
            }
        }
    }

    /**
     * Three routes. If a profile already lists the address, reconnecting is skipped and the cache
     * is adopted. If the device is bonded, audio profiles are connected. Otherwise a bond is
     * requested, and the bonding result arrives later as a bond-state broadcast.
     */
    public final void connectDevice(String address) {
        if (!isBluetoothEnabled()) {
            Log.e("SystemBluetoothManager", "蓝牙未启用");
            if (callback != null) {
                callback.onError("蓝牙未启用");
            }
        } else {
            boolean skipConnection = isDeviceConnectedWithCacheCheck(address);

            if (skipConnection) {
                LogUtil.logConcat("设备已连接，跳过重连，温和恢复音频路由: ", address, "SystemBluetoothManager");
                // The cache is adopted only when audio is not already flagged. Setting
                // audioConnected before gentleScoRestore matters, although the restore itself acts
                // only under a feature hold.
                if (!audioConnected) {
                    connectedDevice = bluetoothAdapter.getRemoteDevice(address);
                    audioConnected = true;
                    lastAddress = address;
                    gentleScoRestore();
                }
            } else {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    com.baidu.mapapi.map.f_2.v("未找到设备: ", address, "SystemBluetoothManager");
                    if (callback != null) {
                        callback.onError("未找到设备: " + address);
                    }
                } else {
                    Log.d("SystemBluetoothManager", "处理设备: " + device.getName() + " (" + address + ")");

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.d("SystemBluetoothManager", "设备已配对，尝试主动建立音频连接");
                        if (callback != null) {
                            callback.onConnecting();
                        }
                        // onConnecting is reported before the attempt, and the outcome comes later
                        // through posted tasks or broadcasts.
                        createAudioConnection(device);
                    } else {
                        Log.d("SystemBluetoothManager", "设备未配对，开始配对");

                        try {
                            // A true result means the pairing request started, not that bonding
                            // has finished.
                            boolean pairingResult = device.createBond();
                            Log.d("SystemBluetoothManager", "配对请求结果: " + pairingResult);
                            if (pairingResult) {
                                Log.d("SystemBluetoothManager", "配对请求已发送");
                            } else {
                                Log.e("SystemBluetoothManager", "配对请求失败");
                                if (callback != null) {
                                    callback.onError("配对请求失败");
                                }
                            }
                        } catch (SecurityException e) {
                            Log.e("SystemBluetoothManager", "配对权限不足: " + e.getMessage());
                            if (callback != null) {
                                callback.onError("蓝牙配对权限不足");
                            }
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("配对设备失败: "),
                                    "SystemBluetoothManager");
                            if (callback != null) {
                                callback.onError("配对失败: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Profile queries decide the answer. The cache is reset only when the cached address equals
     * the target ignoring case. For example, if device A is cached and A is no longer listed, the
     * cache clears, while a check on device B leaves A's cache untouched.
     */
    public final boolean isDeviceConnectedWithCacheCheck(String address) {
        if (!isBluetoothEnabled()) {
            return false;
        }
        boolean actuallyConnected = isAddressConnectedByProfile(address);
        if (!actuallyConnected && connectedDevice != null) {
            String cached = connectedDevice.getAddress();
            if (cached != null && cached.equalsIgnoreCase(address)) {
                LogUtil.logJoined("检测到目标设备连接缓存失效，重置缓存: ", address, "SystemBluetoothManager");
                connectedDevice = null;
                audioConnected = false;
            }
        }
        return actuallyConnected;
    }

    /**
     * Three sources are asked in turn: the headset proxy, the A2DP proxy, then BluetoothManager
     * per profile. The first match wins. The proxy loops compare addresses with exact case and the
     * fallback ignores case. Each failure is logged and falls through to the next source, so with
     * no proxies only the fallback runs.
     */
    public final boolean isAddressConnectedByProfile(String address) {
        if (address == null || address.isEmpty() || !isBluetoothEnabled()) {
            return false;
        }
        if (headsetProxy != null) {
            try {
                for (BluetoothDevice device : headsetProxy.getConnectedDevices()) {
                    if (address.equals(device.getAddress())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Headset连接状态检查失败: "),
                        "SystemBluetoothManager");
            }
        }
        if (a2dpProxy != null) {
            try {
                for (BluetoothDevice device : a2dpProxy.getConnectedDevices()) {
                    if (address.equals(device.getAddress())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("A2DP连接状态检查失败: "),
                        "SystemBluetoothManager");
            }
        }
        if (hasConnectPermission()) {
            try {
                BluetoothManager bluetoothManager =
                        (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    for (int profile : new int[]{BluetoothProfile.HEADSET, BluetoothProfile.A2DP}) {
                        try {
                            List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(profile);
                            if (connectedDevices != null) {
                                for (BluetoothDevice device : connectedDevices) {
                                    if (address.equalsIgnoreCase(device.getAddress())) {
                                        Log.d("SystemBluetoothManager", "BluetoothManager兜底检测到 profile="
                                                + profile + " 已连接: " + address);
                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.w("SystemBluetoothManager", "BluetoothManager profile=" + profile
                                    + " 查询失败: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("BluetoothManager连接状态检查失败: "),
                        "SystemBluetoothManager");
            }
        }
        return false;
    }

    /**
     * Checks the headset profile only, ignoring case, with the same fallback. connectHfp uses it
     * so it does not re-request a link that is already up.
     */
    public final boolean isHfpConnected(String address) {
        if (address == null || address.isEmpty() || !isBluetoothEnabled()) {
            return false;
        }
        if (headsetProxy != null) {
            try {
                for (BluetoothDevice device : headsetProxy.getConnectedDevices()) {
                    if (address.equalsIgnoreCase(device.getAddress())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("HFP连接状态检查失败: "),
                        "SystemBluetoothManager");
            }
        }
        if (!hasConnectPermission()) {
            return false;
        }
        try {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
            List<BluetoothDevice> connectedDevices =
                    bluetoothManager.getConnectedDevices(BluetoothProfile.HEADSET);
            if (connectedDevices != null) {
                for (BluetoothDevice device : connectedDevices) {
                    if (address.equalsIgnoreCase(device.getAddress())) {
                        Log.d("SystemBluetoothManager", "BluetoothManager兜底检测到 HFP 已连接: " + address);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("BluetoothManager HFP 状态检查失败: "),
                    "SystemBluetoothManager");
        }
        return false;
    }

    /**
     * First checks whether the cached device is still listed by a profile. If not, it drops the
     * cache and adopts the first bonded device that is connected. The loop stops at the first
     * connected device even when audio was already flagged.
     */
    public final void refreshConnectionState() {
        Log.d("SystemBluetoothManager", "主动刷新蓝牙连接状态");

        if (!isBluetoothEnabled()) {
            Log.d("SystemBluetoothManager", "蓝牙未启用，跳过刷新");
            return;
        }

        if (connectedDevice != null) {
            String cachedAddress = connectedDevice.getAddress();
            if (cachedAddress != null && isAddressConnectedByProfile(cachedAddress)) {
                Log.d("SystemBluetoothManager", "音频已连接: " + connectedDevice.getName());
                return;
            }
            Log.w("SystemBluetoothManager", "检测到音频连接缓存失效，重置连接状态");
            audioConnected = false;
            connectedDevice = null;
        }

        for (BluetoothDevice device : getBondedDevices()) {
            if (isAddressConnectedByProfile(device.getAddress())) {
                Log.d("SystemBluetoothManager", "刷新时检测到已连接设备: " + device.getName());
                if (!audioConnected) {
                    connectedDevice = device;
                    audioConnected = true;
                    lastAddress = device.getAddress();
                    Log.d("SystemBluetoothManager", "设备ACL/Profile已连接，温和恢复音频路由（不执行SCO stop/restart）");
                    gentleScoRestore();
                }
                break;
            }
        }
    }

    public final void triggerAutoReconnect() {
        // A compat skip is not queued. The reconnect happens only if a later event calls this
        // again.
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "兼容模式生效，跳过触发自动重连，reason=" + describeCompatReasons());
            return;
        }
        if (reconnectHandler != null && reconnectTask != null && lastAddress != null) {
            // Removing before posting debounces the request. Three triggers within 2 s lead to a
            // single reconnect 2 s after the last one.
            reconnectHandler.removeCallbacks(reconnectTask);
            reconnectHandler.postDelayed(reconnectTask, 2000L);
            Log.d("SystemBluetoothManager", "已触发自动重连，延迟: 2000ms");
        }
    }

    /**
     * Checks run in order: connected already, throttle, adapter, proxy. The timestamp is updated
     * before the proxy check, so a call that only starts proxy setup still counts. For example,
     * calls at 0 ms and 1500 ms drop the second call, and a call at 2100 ms goes ahead.
     */
    public final void connectHfp(String address) {
        BluetoothDevice device;
        if (address == null || address.isEmpty() || isHfpConnected(address)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastConnectAttemptTime < 2000L) {
            return;
        }
        lastConnectAttemptTime = now;
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            return;
        }
        if (headsetProxy == null) {
            initProfileProxies();
            Log.d("SystemBluetoothManager", "HFP代理未就绪，已触发重新初始化");
            return;
        }
        try {
            device = adapter.getRemoteDevice(address);
            // BluetoothHeadset.connect is not public API, so it is called reflectively.
            Method connect = headsetProxy.getClass().getMethod("connect", BluetoothDevice.class);
            // The boolean result is only logged. The link outcome arrives later as a headset
            // connection-state broadcast.
            boolean issued = (Boolean) connect.invoke(headsetProxy, new Object[]{device});
            Log.d("SystemBluetoothManager", "请求连接HFP: " + address + " -> " + issued);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, LogUtil.joinToBuilder("请求连接HFP失败: ", address, ", "),
                    "SystemBluetoothManager");
        }
    }

    /**
     * Profile connection with retries. Each call counts one attempt. After three attempts the
     * counter resets and connect task 5 takes over 1 s later. If no proxy exists yet, the proxies
     * are requested and task 6 retries after 1.5 s. A2DP is tried before the headset profile, and
     * an accepted request posts a follow-up after 2.5 s.
     */
    public final void connectProfilesWithRetry(BluetoothDevice device) {
        Log.d("SystemBluetoothManager", "加强版Profile连接: " + device.getName() + ", 重试次数: " + profileRetryCount);
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "兼容模式生效，暂不发起Profile重连，reason=" + describeCompatReasons());
            return;
        }
        // For example, calls with the count at 0, 1 and 2 each try a connection. The fourth call
        // sees 3, resets the count to 0 and posts task 5 instead of trying.
        if (profileRetryCount >= 3) {
            Log.w("SystemBluetoothManager", "Profile连接重试次数已达上限");
            profileRetryCount = 0;
            new Handler(Looper.getMainLooper()).postDelayed(
                    new BluetoothConnectTask(this, device, 5),
                    1_000L);
            return;
        }
        // The count goes up before the proxy check, so waiting for proxies uses up attempts too.
        profileRetryCount++;
        if (a2dpProxy == null && headsetProxy == null) {
            Log.w("SystemBluetoothManager", "蓝牙Profile未初始化，重新初始化");
            initProfileProxies();
            new Handler(Looper.getMainLooper()).postDelayed(
                    new BluetoothConnectTask(this, device, 6),
                    1_500L);
            return;
        }
        // A2DP/Headset connect is not public API, so it is called reflectively.
        if (a2dpProxy != null) {
            try {
                Method connect = a2dpProxy.getClass().getMethod("connect", BluetoothDevice.class);
                boolean success = (Boolean) connect.invoke(a2dpProxy, new Object[]{device});
                if (success) {
                    Log.d("SystemBluetoothManager", "A2DP Profile连接请求已发送: " + device.getName());
                    // Marked as connected as soon as the request is accepted, before any link
                    // exists. Later SCO logic relies on this flag.
                    audioProfileConnected = true;
                    lastAddress = device.getAddress();
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new BluetoothConnectTask(this, device, 7),
                            2_500L);
                    return;
                }
                Log.w("SystemBluetoothManager", "A2DP Profile连接失败，尝试Headset Profile");
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("A2DP Profile连接异常: "),
                        "SystemBluetoothManager");
            }
        }
        if (headsetProxy != null) {
            try {
                Method connect = headsetProxy.getClass().getMethod("connect", BluetoothDevice.class);
                boolean success = (Boolean) connect.invoke(headsetProxy, new Object[]{device});
                if (success) {
                    Log.d("SystemBluetoothManager", "Headset Profile连接请求已发送: " + device.getName());
                    audioProfileConnected = true;
                    lastAddress = device.getAddress();
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new BluetoothConnectTask(this, device, 8),
                            2_500L);
                    return;
                }
                Log.e("SystemBluetoothManager", "Headset Profile连接失败");
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Headset Profile连接异常: "),
                        "SystemBluetoothManager");
            }
        }
        // Reached only when neither proxy accepted the request. The attempt is scheduled again
        // after 2 s.
        new Handler(Looper.getMainLooper()).postDelayed(
                new BluetoothConnectTask(this, device, 9),
                2_000L);
    }

    public final void createAudioConnection(BluetoothDevice device) {
        Log.d("SystemBluetoothManager", "为已配对设备建立音频连接: " + device.getName());
        // Under compat mode only the address is recorded, so a later restore or auto-reconnect
        // knows which device to target.
        if (isCompatModeActive()) {
            lastAddress = device.getAddress();
            Log.d("SystemBluetoothManager", "兼容模式生效，暂不建立经典蓝牙音频连接，reason=" + describeCompatReasons());
            return;
        }

        if (isAudioDevice(device)) {
            lastAddress = device.getAddress();
            connectProfilesWithRetry(device);
        } else {
            Log.w("SystemBluetoothManager", "设备不支持音频配置文件，尝试使用RFCOMM连接");
            String address = device.getAddress();
            if (!isBluetoothEnabled()) {
                Log.e("SystemBluetoothManager", "蓝牙未启用，无法使用RFCOMM连接");
                if (callback != null) {
                    callback.onError("蓝牙未启用");
                }
            } else {
                BluetoothDevice rawDevice = bluetoothAdapter.getRemoteDevice(address);
                if (rawDevice == null) {
                    com.baidu.mapapi.map.f_2.v("未找到设备: ", address, "SystemBluetoothManager");
                    if (callback != null) {
                        callback.onError("未找到设备");
                    }
                } else {
                    // The old socket is closed before a new connect thread starts, so rfcommSocket
                    // refers to at most one socket. The blocking connect runs off the caller's
                    // thread.
                    closeRfcommSocket();
                    new Thread(new BluetoothConnectTask(this, rawDevice, 0)).start();
                }
            }
        }
    }

    /**
     * Returns true when the UUID cache is missing, empty or contains none of the three audio
     * UUIDs. Bad input or a failure returns false, so an error never marks a device as non-audio.
     * For example, a device listing only a serial-port UUID gives true.
     */
    public final boolean hasNoAudioProfile(String address) {
        if (bluetoothAdapter == null || !hasConnectPermission() || address == null || address.isEmpty()) {
            return false;
        }
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null && uuids.length != 0) {
                for (ParcelUuid uuid : uuids) {
                    if (uuid == null) {
                        continue;
                    }
                    UUID u = uuid.getUuid();
                    if (A2DP_SINK_UUID.equals(u) || HFP_UUID.equals(u) || HEADSET_UUID.equals(u)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("读取经典 UUID 失败: "),
                    "SystemBluetoothManager");
            return false;
        }
    }

    public final void notifyConnectedDeviceState() {
        if (isBluetoothEnabled()) {
            for (BluetoothDevice device : getBondedDevices()) {
                Log.d("SystemBluetoothManager", "已配对设备: " + device.getName() + " - " + device.getAddress());
                // Used only for logging here. This scan never changes the cache.
                if (isAddressConnectedByProfile(device.getAddress())) {
                    Log.d("SystemBluetoothManager", "检测到已连接的蓝牙设备: " + device.getName());
                }
            }
            // The device is captured before posting, so the posted callback still receives it if
            // the field is cleared before the task runs.
            if (audioConnected && connectedDevice != null && callback != null) {
                Log.d("SystemBluetoothManager", "通知UI层音频已连接: " + connectedDevice.getName());
                BluetoothDevice device = connectedDevice;
                new Handler(Looper.getMainLooper())
                        .post(new BluetoothCallbackTask(this, device, 4));
            }
        }
    }

    public final boolean isBonding(String address) {
        if (address == null || address.isEmpty() || !isBluetoothEnabled()) {
            return false;
        }
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // An invalid address throws inside the try and returns false, so only a live bonding
            // state gives true.
            return device.getBondState() == BluetoothDevice.BOND_BONDING;
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("查询配对状态失败: "),
                    "SystemBluetoothManager");
            return false;
        }
    }

    public final boolean isPairedAddress(String address) {
        if (!isBluetoothEnabled()) {
            return false;
        }
        for (BluetoothDevice d : getBondedDevices()) {
            // Compares the address with exact case, unlike the profile fallbacks. A null address
            // never matches.
            if (d.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isPairedButNotConnected(String address) {
        if (!isBluetoothEnabled()) {
            return false;
        }
        BluetoothDevice paired = null;
        for (BluetoothDevice d : getBondedDevices()) {
            if (d.getAddress().equals(address)) {
                paired = d;
                break;
            }
        }
        if (paired == null) {
            return false;
        }

        // Uses the cache-checking variant, so asking this question can also clear a stale cache
        // for the same address.
        if (isDeviceConnectedWithCacheCheck(address)) {
            return false;
        }

        Log.d("SystemBluetoothManager", "设备已配对但未连接: " + paired.getName());
        return true;
    }

    /**
     * Warms up the SCO link before speech. It first corrects the cache, cancels any pending TTS
     * release task, establishes TTS SCO (which sets ttsKeepAlive), then arms an 8 s preheat timer
     * that replaces any earlier one. runAndClearPending cancels the timer once speech actually
     * starts.
     */
    public final void preheatSco(String reason) {
        // Special equipment uses the loudspeaker path, so it is excluded even when it also counts
        // as supported.
        if (isSpecialEquipment() || !isSupportedEquipment()) {
            return;
        }
        if (!hasBluetoothOutputDevice()) {
            return;
        }
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "兼容模式生效，跳过SCO预热，reason=" + describeCompatReasons());
            return;
        }
        preheatReason = reason;
        correctConnectionCache();
        if (ttsScoHandler != null && ttsScoTask != null) {
            ttsScoHandler.removeCallbacks(ttsScoTask);
            ttsScoTask = null;
        }
        establishTtsSco();
        if (preheatHandler == null) {
            preheatHandler = new Handler(Looper.getMainLooper());
        }
        if (preheatTask != null) {
            preheatHandler.removeCallbacks(preheatTask);
        }
        preheatTask = new BluetoothMonitorTask(this, 3);
        preheatHandler.postDelayed(preheatTask, 8000L);
        Log.d("SystemBluetoothManager", "已预热SCO，reason=".concat(reason));
    }

    /**
     * Clears the preheat timer and any pending communication action. On supported equipment it
     * then lets prepareTtsSco schedule the release of the TTS hold.
     */
    public final void cancelScoPreheat() {
        if (preheatHandler != null && preheatTask != null) {
            preheatHandler.removeCallbacks(preheatTask);
        }
        preheatTask = null;
        preheatReason = null;
        cancelPendingTts();
        if (!isSupportedEquipment()) {
            return;
        }
        prepareTtsSco();
    }

    public final void closeRfcommSocket() {
        try {
            if (rfcommSocket != null) {
                // The field is set to null only after a successful close. An IOException leaves
                // the old socket referenced.
                rfcommSocket.close();
                rfcommSocket = null;
                Log.d("SystemBluetoothManager", "RFCOMM socket已手动关闭");
            }
        } catch (IOException e) {
            Log.w("SystemBluetoothManager", "关闭RFCOMM socket失败", e);
        }
    }

    /**
     * Leaves SCO untouched and only updates the cache and notifies. Without an AudioManager
     * nothing is recorded, not even lastAddress. An empty address keeps the previous cache, and
     * the callback still fires if a device was cached before.
     */
    public final void onAudioDeviceReady(String address) {
        if (audioManager == null) {
            Log.w("SystemBluetoothManager", "AudioManager为空，无法确保SCO音频路由");
            return;
        }

        if (address != null && !address.isEmpty()) {
            lastAddress = address;
            BluetoothDevice device = null;
            if (bluetoothAdapter != null) {
                device = bluetoothAdapter.getRemoteDevice(address);
            }
            if (device != null) {
                connectedDevice = device;
                audioConnected = true;
            }
        }

        LogUtil.logConcat("音频设备连接已就绪，保持MODE_NORMAL，SCO由语音识别按需启动: ", address,
                "SystemBluetoothManager");

        if (callback != null && connectedDevice != null) {
            callback.onConnected3();
        }
    }

    public final void onAudioConnectionEstablished(BluetoothDevice device) {
        if (device == null) {
            Log.e("SystemBluetoothManager", "建立音频连接失败: 设备为null");
            if (callback != null) {
                callback.onError("无法建立音频连接: 设备不可用");
            }
            return;
        }
        Log.d("SystemBluetoothManager", "音频设备连接已就绪（保持MODE_NORMAL，SCO按需启动）: " + device.getName());
        // Stopping keep-alive before resetting retries means any old keep-alive posting cannot act
        // on the newly established device.
        stopScoKeepAlive();
        scoRetryCount = 0;
        connectedDevice = device;
        audioConnected = true;
        lastAddress = device.getAddress();
        if (callback != null) {
            callback.onConnected3();
        }
    }

    /**
     * Each step is posted 3 s ahead with the remaining count. A count of zero or less ends the
     * chain with a log entry. handleScoAudioState starts it at 20.
     */
    public final void scheduleScoReconnect(int remainingChecks) {
        if (remainingChecks <= 0) {
            Log.w("SystemBluetoothManager", "后台通话疑似持续，占用窗口结束，放弃本轮SCO自动重连");
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(remainingChecks, 19, this), 3_000L);
    }

    /**
     * Releases the TTS hold. If a feature still holds SCO, it returns before touching keep-alive,
     * so the feature's keep-alive keeps running. Otherwise it stops keep-alive and replaces any
     * pending ttsScoTask with one due 1 s later. Without an AudioManager nothing is posted.
     */
    public final void prepareTtsSco() {
        if (ttsKeepAlive) {
            ttsKeepAlive = false;
            Log.i("SystemBluetoothManager", "TTS SCO保活已释放，恢复SCO维护抑制逻辑");
        }
        // 功能方显式持有SCO请求期间，TTS续命不销毁通道（互不扰动）
        if (scoRequested) {
            Log.d("SystemBluetoothManager", "TTS播报结束，存在其他功能显式请求SCO，交由功能方管理");
            return;
        }
        stopScoKeepAlive();
        if (ttsScoHandler != null && ttsScoTask != null) {
            ttsScoHandler.removeCallbacks(ttsScoTask);
            ttsScoTask = null;
        }
        if (audioManager != null) {
            if (ttsScoHandler == null) {
                ttsScoHandler = new Handler(Looper.getMainLooper());
            }
            ttsScoTask = new BluetoothMonitorTask(this, 2);
            ttsScoHandler.postDelayed(ttsScoTask, 1_000L);
        }
    }

    public final void requestSco(String reason) {
        // The cache is corrected only when no device is cached, because a device is required
        // before SCO can be requested.
        if (connectedDevice == null) {
            correctConnectionCache();
        }
        if (audioManager != null && connectedDevice != null) {
            // Under compat mode scoRequested stays unset, so later keep-alive restarts and
            // reconnect rules do not treat this request as live.
            if (isCompatModeActive()) {
                LogUtil.logConcat("兼容模式生效，跳过SCO启动请求: ", reason, "SystemBluetoothManager");
                return;
            }
            // The flag and reason are set before the AudioManager calls, so keep-alive still
            // starts even if one of those calls throws.
            scoRequested = true;
            scoRequestReason = reason == null ? "unknown" : reason;
            LogUtil.logAppended(new StringBuilder("功能请求启动SCO，原因: "), scoRequestReason,
                    "SystemBluetoothManager");
            try {
                // Communication mode is set and the speaker turned off before SCO starts, so the
                // voice route goes to the headset rather than the loudspeaker. isBluetoothScoOn
                // prevents restarting a link that is already running.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                if (!audioManager.isBluetoothScoOn()) {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                }
                Log.d("SystemBluetoothManager", "SCO已启动，进入通话模式，原因: " + scoRequestReason);
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动SCO失败: "), "SystemBluetoothManager");
            }
            startScoKeepAlive();
            return;
        }
        Log.w("SystemBluetoothManager", "无法启动SCO: audioManager=" + (audioManager != null)
                + ", connectedAudioDevice=" + (connectedDevice != null));
    }

    public final void establishTtsSco() {
        if (audioManager == null) {
            return;
        }
        // Cancels the task posted by prepareTtsSco first, so a release scheduled within the last
        // second does not run after this new setup.
        if (ttsScoHandler != null && ttsScoTask != null) {
            ttsScoHandler.removeCallbacks(ttsScoTask);
            ttsScoTask = null;
        }
        // A classic link needs both a cached device and a profile link. Otherwise speech plays
        // over phone audio with no SCO change.
        if (connectedDevice != null && audioProfileConnected) {
            if (isCompatModeActive()) {
                Log.d("SystemBluetoothManager", "兼容模式生效，TTS播报跳过SCO建立，reason=" + describeCompatReasons());
                return;
            }
            try {
                // The mode is written only when it differs, so an active communication session is
                // not disturbed.
                if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                audioManager.setSpeakerphoneOn(false);
                if (!audioManager.isBluetoothScoOn()) {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    Log.d("SystemBluetoothManager", "TTS播报：已建立SCO");
                }
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("TTS播报建立SCO失败: "),
                        "SystemBluetoothManager");
            }
            // Setting the hold also makes isCompatModeActive return false. startScoKeepAlive comes
            // after it because that method requires scoRequested or ttsKeepAlive.
            if (!ttsKeepAlive) {
                ttsKeepAlive = true;
                Log.i("SystemBluetoothManager", "TTS SCO保活已请求，SCO维护抑制已解除");
                startScoKeepAlive();
            }
            return;
        }
        Log.d("SystemBluetoothManager", "经典蓝牙未连接，TTS播报跳过SCO建立（走手机音频）");
    }

    /**
     * Picks the route for speech, then runs the runnable. Special equipment is forced to
     * loudspeaker and normal mode. Unsupported equipment, no Bluetooth output, or compat mode run
     * it at once. Otherwise SCO is set up, and the runnable runs at once only if the route is
     * already on SCO. If not, a route check is posted 150 ms later.
     */
    public final void playTtsWithAudioRoute(Runnable runnable) {
        if (isSpecialEquipment()) {
            if (audioManager != null) {
                try {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                    }
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("扬声器路由设置失败: "),
                            "SystemBluetoothManager");
                }
            }
            // runAndClearPending runs the runnable on the calling thread after stopping the
            // preheat timer.
            runAndClearPending(runnable);
            return;
        }

        if (!isSupportedEquipment()) {
            runAndClearPending(runnable);
            return;
        }
        if (!hasBluetoothOutputDevice()) {
            Log.d("SystemBluetoothManager", "未检测到真实SCO/A2DP设备，TTS播报走手机音频");
            runAndClearPending(runnable);
            return;
        }
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "兼容模式生效，TTS播报跳过SCO建立，reason=" + describeCompatReasons());
            runAndClearPending(runnable);
            return;
        }
        correctConnectionCache();
        establishTtsSco();
        // Both conditions are needed: an SCO output must exist and it must be the communication
        // device. Below API 31 the second test is null, so speech there always goes through the
        // delayed route check.
        boolean scoLinked = isScoOutputAvailable()
                && Boolean.TRUE.equals(isCommunicationDeviceBluetooth());

        if (scoLinked) {
            runAndClearPending(runnable);
            return;
        }
        Handler routeCheckHandler = new Handler(Looper.getMainLooper());
        routeCheckHandler.postDelayed(
                new ScoRouteCheckTask(this, runnable, routeCheckHandler),
                150L);
    }

    /**
     * Toggling to the current value does nothing. Enabling stops keep-alive and, unless speech
     * holds SCO, tears SCO down to normal mode and clears audioConnected. Disabling restores only
     * when no other flag remains: connect task 1 after 500 ms when a profile link is cached,
     * otherwise an auto-reconnect when an address is known.
     */
    public final synchronized void setBleCompatMode(String reason, boolean enabled) {
        if (reason == null) {
            reason = "unknown";
        }
        if (bleCompatMode == enabled) {
            return;
        }
        bleCompatMode = enabled;
        bleReason = enabled ? reason : "";
        if (enabled) {
            Log.i("SystemBluetoothManager", "启用BLE传输兼容模式，暂停经典蓝牙SCO维护，reason=".concat(reason));
            stopScoKeepAlive();
            scoRetryCount = 0;
            if (!ttsKeepAlive) {
                try {
                    // A null AudioManager throws inside this try and is only logged, so the flag
                    // change still takes effect.
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception e) {
                    Log.w("SystemBluetoothManager", "启用兼容模式时停止SCO失败: " + e.getMessage());
                }
                audioConnected = false;
            } else {
                Log.i("SystemBluetoothManager", "TTS播报进行中，跳过SCO停止，仅暂停保活");
            }
            return;
        }
        Log.i("SystemBluetoothManager", "关闭BLE传输兼容模式，恢复经典蓝牙SCO维护，reason=".concat(reason));
        scoRetryCount = 0;
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "仍存在兼容模式，暂不恢复SCO维护，reason=" + describeCompatReasons());
            return;
        }
        BluetoothDevice device = connectedDevice;
        if (device != null && audioProfileConnected) {
            new Handler(Looper.getMainLooper()).postDelayed(new BluetoothConnectTask(this, device, 1), 500L);
        } else if (lastAddress != null) {
            triggerAutoReconnect();
        }
    }

    /**
     * Unlike BLE mode, enabling always tears SCO down, even during speech. Disabling skips the
     * restore while the app is in the background, and nothing is posted to retry it, so a later
     * event has to start recovery.
     */
    public final synchronized void setExternalCallCompatMode(String reason, boolean enabled) {
        if (reason == null) {
            reason = "unknown";
        }
        if (externalCompatMode == enabled) {
            return;
        }
        externalCompatMode = enabled;
        externalReason = enabled ? reason : "";
        if (enabled) {
            Log.i("SystemBluetoothManager", "启用外部通话兼容模式，暂停经典蓝牙SCO维护，reason=".concat(reason));
            stopScoKeepAlive();
            scoRetryCount = 0;
            try {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Log.w("SystemBluetoothManager", "启用外部通话兼容模式时停止SCO失败: " + e.getMessage());
            }
            audioConnected = false;
            return;
        }
        Log.i("SystemBluetoothManager", "关闭外部通话兼容模式，恢复经典蓝牙SCO维护，reason=".concat(reason));
        scoRetryCount = 0;
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "仍存在兼容模式，暂不恢复SCO维护，reason=" + describeCompatReasons());
            return;
        }
        if (connectedDevice != null && audioProfileConnected) {
            if (!isAppInForeground()) {
                Log.i("SystemBluetoothManager", "App在后台，暂不恢复SCO音频连接，待回到前台时恢复");
                return;
            }
            BluetoothDevice device = connectedDevice;
            new Handler(Looper.getMainLooper()).postDelayed(new BluetoothConnectTask(this, device, 3), 500L);
        } else if (lastAddress != null) {
            triggerAutoReconnect();
        }
    }

    /**
     * Takes no reason text. Enabling stops keep-alive but leaves a running SCO link up, and arms a
     * 15 s task that replaces any earlier one. Disabling cancels that task and, when no flag
     * remains, restores through connect task 2 after 800 ms or through auto-reconnect.
     */
    public final synchronized void setInvitationProtection(boolean enabled) {
        if (invitationProtection == enabled) {
            return;
        }
        invitationProtection = enabled;
        Log.i("SystemBluetoothManager", "邀请过渡保护模式: ".concat(enabled ? "启用" : "关闭"));
        if (enabled) {
            stopScoKeepAlive();
            if (protectionHandler == null) {
                protectionHandler = new Handler(Looper.getMainLooper());
            }
            if (protectionTask != null) {
                protectionHandler.removeCallbacks(protectionTask);
            }
            protectionTask = new BluetoothCallbackTask(this, 0);
            protectionHandler.postDelayed(protectionTask, 15000L);
            return;
        }
        if (protectionHandler != null && protectionTask != null) {
            protectionHandler.removeCallbacks(protectionTask);
        }
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "仍存在兼容模式，暂不恢复SCO维护，reason=" + describeCompatReasons());
            return;
        }
        BluetoothDevice device = connectedDevice;
        if (device != null && audioProfileConnected) {
            new Handler(Looper.getMainLooper()).postDelayed(new BluetoothConnectTask(this, device, 2), 800L);
        } else if (lastAddress != null) {
            triggerAutoReconnect();
        }
    }

    /**
     * The same pattern as the BLE setter, but enabling always tears SCO down to normal mode. The
     * restore uses connect task 11 after 500 ms.
     */
    public final synchronized void setMediaCompatMode(String reason, boolean enabled) {
        if (mediaCompatMode == enabled) {
            return;
        }
        mediaCompatMode = enabled;
        mediaReason = enabled ? reason : "";
        if (enabled) {
            Log.i("SystemBluetoothManager", "启用媒体播放兼容模式，暂停经典蓝牙SCO维护，reason=".concat(reason));
            stopScoKeepAlive();
            scoRetryCount = 0;
            try {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Log.w("SystemBluetoothManager", "启用媒体播放兼容模式时停止SCO失败: " + e.getMessage());
            }
            audioConnected = false;
            return;
        }
        Log.i("SystemBluetoothManager", "关闭媒体播放兼容模式，恢复经典蓝牙SCO维护，reason=".concat(reason));
        scoRetryCount = 0;
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "仍存在兼容模式，暂不恢复SCO维护，reason=" + describeCompatReasons());
            return;
        }
        BluetoothDevice device = connectedDevice;
        if (device != null && audioProfileConnected) {
            new Handler(Looper.getMainLooper()).postDelayed(new BluetoothConnectTask(this, device, 11), 500L);
        } else if (lastAddress != null) {
            triggerAutoReconnect();
        }
    }

    /**
     * Enabling stops SCO but keeps the audio mode and audioConnected as they are. The restore uses
     * connect task 10 after 500 ms.
     */
    public final synchronized void setSpeakerCompatMode(String reason, boolean enabled) {
        if (speakerCompatMode == enabled) {
            return;
        }
        speakerCompatMode = enabled;
        speakerReason = enabled ? reason : "";
        if (enabled) {
            Log.i("SystemBluetoothManager", "启用扬声器兼容模式，暂停SCO维护，reason=".concat(reason));
            stopScoKeepAlive();
            scoRetryCount = 0;
            try {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            } catch (Exception e) {
                Log.w("SystemBluetoothManager", "启用扬声器兼容模式时停止SCO失败: " + e.getMessage());
            }
            return;
        }
        Log.i("SystemBluetoothManager", "关闭扬声器兼容模式，恢复SCO维护，reason=".concat(reason));
        scoRetryCount = 0;
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "仍存在兼容模式，暂不恢复SCO维护，reason=" + describeCompatReasons());
            return;
        }
        BluetoothDevice device = connectedDevice;
        if (device != null && audioProfileConnected) {
            new Handler(Looper.getMainLooper()).postDelayed(new BluetoothConnectTask(this, device, 10), 500L);
        } else if (lastAddress != null) {
            triggerAutoReconnect();
        }
    }

    /**
     * Any earlier pending action is dropped first. If a gate then fails (unsupported equipment, no
     * AudioManager, below API 31, or no SCO output), the new runnable is neither run nor stored.
     * Otherwise it waits for the first route check at 150 ms.
     */
    public final void waitForScoThenRun(Runnable runnable) {
        cancelPendingTts();
        if (!isSupportedEquipment() || audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (!isScoOutputAvailable()) {
            return;
        }
        pendingCommunicationAction = runnable;
        if (communicationHandler == null) {
            communicationHandler = new Handler(Looper.getMainLooper());
        }
        communicationTask = new ScoRouteTask(this, 0);
        communicationHandler.postDelayed(communicationTask, RETRY_DELAYS_MS[0]);
    }

    public final void startScoKeepAlive() {
        if (isCompatModeActive()) {
            Log.d("SystemBluetoothManager", "兼容模式生效，跳过SCO保持活动启动，reason=" + describeCompatReasons());
            return;
        }
        // Keep-alive runs only while someone holds SCO: a feature through requestSco or speech
        // through ttsKeepAlive.
        if (!scoRequested && !ttsKeepAlive) {
            Log.d("SystemBluetoothManager", "SCO未被功能显式请求且无TTS保活请求，跳过保持活动启动（保持MODE_NORMAL）");
            return;
        }
        LogUtil.logAppended(new StringBuilder("启动SCO保持活动机制，请求原因: "), scoRequestReason,
                "SystemBluetoothManager");

        if (keepAliveHandler == null) {
            keepAliveHandler = new Handler(Looper.getMainLooper());
        }

        // The previous task is stopped first, so at most one keep-alive task is pending. The new
        // one first runs 3 s later.
        stopScoKeepAlive();
        keepAliveTask = new ScoRouteTask(this, 1);
        keepAliveHandler.postDelayed(keepAliveTask, 3_000L);
    }

    public final void cancelPendingTts() {
        pendingCommunicationAction = null;
        if (communicationHandler != null && communicationTask != null) {
            communicationHandler.removeCallbacks(communicationTask);
        }
        communicationTask = null;
    }

    public final void stopScoKeepAlive() {
        Log.d("SystemBluetoothManager", "停止SCO保持活动机制");
        // Both the handler and the task must exist. If keep-alive was never started there is
        // nothing to remove, and the field is set to null only after a removal.
        if (keepAliveHandler != null && keepAliveTask != null) {
            keepAliveHandler.removeCallbacks(keepAliveTask);
            keepAliveTask = null;
        }
    }

    /**
     * Brings the cache back when a profile still reports the link. It returns early when the cache
     * is already complete, prefers lastAddress over the cached device, and sets both audio flags
     * only after a profile confirms the address. For example, with lastAddress set, no cached
     * device and the headset proxy listing it, the device is rebuilt and both flags become true.
     */
    public final void correctConnectionCache() {
        if (connectedDevice != null && audioProfileConnected) {
            return;
        }
        if (!isBluetoothEnabled()) {
            return;
        }

        String address = null;
        if (lastAddress != null) {
            address = lastAddress;
        } else if (connectedDevice != null) {
            address = connectedDevice.getAddress();
        }
        if (address == null || !isAddressConnectedByProfile(address)) {
            return;
        }

        try {
            if (connectedDevice == null) {
                connectedDevice = bluetoothAdapter.getRemoteDevice(address);
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("纠正连接缓存时取设备失败: "),
                    "SystemBluetoothManager");
        }
        // The flags are set even if getRemoteDevice threw just above, which can leave
        // connectedDevice null with both flags true.
        audioProfileConnected = true;
        audioConnected = true;
        Log.i("SystemBluetoothManager", "播报前纠正连接缓存：经典蓝牙实际已连接 ".concat(address));
    }

    /**
     * Does nothing when no device is cached. Teardown order: SCO off and normal mode, socket
     * closed, reflective profile disconnects, then a 400 ms pause before handleAudioDisconnect
     * clears the cache and, outside invitation protection and compat mode, schedules a reconnect
     * to the same address.
     */
    public final void disconnectAudio() {
        if (connectedDevice == null) {
            return;
        }
        Log.d("SystemBluetoothManager", "断开音频连接: " + connectedDevice.getName());
        try {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            closeRfcommSocket();
            // A2DP/Headset disconnect is not public API, so it is called reflectively.
            if (a2dpProxy != null) {
                try {
                    a2dpProxy.getClass().getMethod("disconnect", BluetoothDevice.class)
                            .invoke(a2dpProxy, connectedDevice);
                    Log.d("SystemBluetoothManager", "A2DP Profile断开请求已发送");
                } catch (Exception e) {
                    Log.e("SystemBluetoothManager", "断开A2DP Profile失败: " + e.getMessage());
                }
            }
            if (headsetProxy != null) {
                try {
                    headsetProxy.getClass().getMethod("disconnect", BluetoothDevice.class)
                            .invoke(headsetProxy, connectedDevice);
                    Log.d("SystemBluetoothManager", "Headset Profile断开请求已发送");
                } catch (Exception e) {
                    Log.e("SystemBluetoothManager", "断开Headset Profile失败: " + e.getMessage());
                }
            }
            try {
                // This sleep blocks the calling thread for 400 ms. If interrupted, the interrupt
                // status is restored rather than lost.
                Thread.sleep(400L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("断开音频连接失败: "), "SystemBluetoothManager");
        }
        handleAudioDisconnect();
    }

    public final void stopSco() {
        LogUtil.logAppended(new StringBuilder("功能释放SCO，退出通话模式，之前原因: "), scoRequestReason,
                "SystemBluetoothManager");
        // The hold is cleared before anything else so keep-alive and the reconnect rules stop
        // treating SCO as wanted. ttsKeepAlive is left unchanged.
        scoRequested = false;
        scoRequestReason = "";
        stopScoKeepAlive();
        if (audioManager != null) {
            try {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // The speakerphone is turned on after normal mode is restored, so released audio
                // goes to the loudspeaker.
                audioManager.setSpeakerphoneOn(true);
                Log.d("SystemBluetoothManager", "SCO已停止，已恢复MODE_NORMAL");
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("停止SCO失败: "), "SystemBluetoothManager");
            }
        }
    }

    /**
     * Cancels the preheat timer and clears its reason before running, so the timer cannot act
     * while speech plays. The runnable runs synchronously on the caller's thread.
     */
    public final void runAndClearPending(Runnable runnable) {
        if (preheatHandler != null && preheatTask != null) {
            preheatHandler.removeCallbacks(preheatTask);
        }
        preheatTask = null;
        preheatReason = null;
        runnable.run();
    }

    /**
     * Counts SCO or A2DP outputs, a wider test than isScoOutputAvailable. Callers use it to decide
     * whether any Bluetooth route exists at all.
     */
    public final boolean hasBluetoothOutputDevice() {
        if (audioManager == null) {
            return false;
        }
        try {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo info : devices) {
                int type = info.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("查询蓝牙输出设备失败: "),
                    "SystemBluetoothManager");
        }
        return false;
    }

    /**
     * Acts only under a feature hold, and never stops or restarts a running link. onConnected3
     * fires only when a device is cached and the audio calls did not throw.
     */
    public final void gentleScoRestore() {
        if (audioManager == null) {
            return;
        }
        if (!scoRequested) {
            Log.d("SystemBluetoothManager", "SCO未被功能显式请求，跳过温和恢复（保持MODE_NORMAL）");
            return;
        }
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            if (!audioManager.isBluetoothScoOn()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                Log.d("SystemBluetoothManager", "温和恢复：SCO已启动");
            } else {
                Log.d("SystemBluetoothManager", "温和恢复：SCO已处于开启状态，无需操作");
            }
            if (callback != null && connectedDevice != null) {
                callback.onConnected3();
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("温和恢复SCO失败: "), "SystemBluetoothManager");
        }
    }

    public final void handleAudioDisconnect() {
        Log.d("SystemBluetoothManager", "处理音频断开");
        // Under invitation protection the cache is kept and only lastAddress is updated. A task
        // posted 15 s later deals with the disconnect once the protection window has passed.
        if (invitationProtection) {
            Log.i("SystemBluetoothManager", "邀请过渡保护生效，延迟处理音频断开，等待Activity稳定后恢复");
            String address = null;
            if (connectedDevice != null) {
                address = connectedDevice.getAddress();
            }
            if (address != null) {
                lastAddress = address;
            }
            new Handler(Looper.getMainLooper())
                    .postDelayed(new BluetoothCallbackTask(this, 5), 15_000L);
        } else {
            // The AudioManager is used here without a null check. The keep-alive is stopped after
            // SCO is torn down.
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            stopScoKeepAlive();
            // The address is captured before the cache is cleared so the reconnect can target the
            // same device. With no cached device, lastAddress keeps its earlier value and no
            // reconnect is triggered here.
            String addressToRetry = connectedDevice != null ? connectedDevice.getAddress() : null;
            connectedDevice = null;
            audioConnected = false;
            if (callback != null) {
                callback.onTimeout();
            }
            if (addressToRetry != null) {
                lastAddress = addressToRetry;
                triggerAutoReconnect();
            }
        }
    }
}
