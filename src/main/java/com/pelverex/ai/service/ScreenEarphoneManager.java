/*
 * Runs the handshake with a screen earphone over BLE. create picks a control characteristic
 * (FF31/FF41 under FF30/FF40, otherwise any write-and-notify one) and enables its notifications.
 * It then sends 0x09 at once and 0x12 after a delay. onDeviceData parses the replies into clientId
 * and mac and sets their received flags. reportIfReady reports once both are in, while an 8 s
 * timeout on the main-thread handler forces a report with whatever has arrived; infoReported makes
 * notifyDeviceInfo run at most once per manager.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.receiver.TaskRunnable;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.DispatchRunnable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import sytafen.retrofit2.MultiCallbackHolder;

/**
 * 带屏幕耳机专项管理：
 * - 识别/接管控制特征（0xFF31 / 0xFF41）
 * - 自动发送 0x09 拉取 clientid
 * - 随后延迟请求 0x12 获取 mac，clientid + mac 齐全后回调给对应的 Activity
 * 说明：
 * - 控制特征更新格式： [cmd(1字节)][payload]
 * - 0x11 回包 payload 为 clientid 字符串（ASCII）
 * - 0x12 回包 payload 为 6 字节 MAC
 */
public final class ScreenEarphoneManager {

    /**
     * Full 128-bit forms of the 16-bit UUIDs, built on the Bluetooth base UUID.
     */
    public static final UUID serviceUuidFF30 = UUID.fromString("0000FF30-0000-1000-8000-00805F9B34FB");
    public static final UUID controlCharUuidFF31 = UUID.fromString("0000FF31-0000-1000-8000-00805F9B34FB");
    public static final UUID serviceUuidFF40 = UUID.fromString("0000FF40-0000-1000-8000-00805F9B34FB");
    public static final UUID charUuidFF41 = UUID.fromString("0000FF41-0000-1000-8000-00805F9B34FB");

    /**
     * This auxiliary pair is only used to turn on notifications in create; nothing is ever written
     * to it here.
     */
    public static final UUID auxServiceUuidFF12 = UUID.fromString("0000FF12-0000-1000-8000-00805F9B34FB");
    public static final UUID auxCharUuidFF14 = UUID.fromString("0000FF14-0000-1000-8000-00805F9B34FB");

    private static final String TAG = "ScreenEarphoneMgr";
    /**
     * Delay before RequestMacTask sends 0x12, counted from when create posts it right after
     * writing 0x09.
     */
    private static final long REQUEST_MAC_DELAY_MS = 300;
    /** 握手超时时间 */
    private static final long HANDSHAKE_TIMEOUT_MS = 8000;

    public final BleConnectionManager gattConnection;
    /**
     * Bound to the main looper, so the handshake timeout and the delayed MAC request both run on
     * the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MultiCallbackHolder deviceCallback;
    /**
     * Chosen in create; sendCommand refuses to write while it is null.
     */
    public BluetoothGattCharacteristic controlCharacteristic;

    public String clientId;
    public String mac;
    /**
     * clientIdReceived and macReceived must both be true for reportIfReady to report; infoReported
     * stays true after the first report, so neither reportIfReady nor the timeout reports a second
     * time.
     */
    public boolean clientIdReceived;
    public boolean macReceived;
    public boolean infoReported;

    public ScreenEarphoneManager(BleConnectionManager gattConnection) {
        this.gattConnection = gattConnection;
    }

    /**
     * 判断服务 UUID 是否为带屏耳机控制服务（0xFF30/0xFF40）。
     */
    public static boolean isScreenEarphoneService(UUID serviceUuid) {
        return serviceUuidFF30.equals(serviceUuid) || serviceUuidFF40.equals(serviceUuid);
    }

    /**
     * 带屏幕耳机专项初始化：敲定控制特征、启用通知、自动发 0x09 并延迟请求 0x12。
     * @param gatt        BLE 连接
     * @param services    设备的服务列表
     * @param connectInfo 当前的连接回调 holder（DeviceSelectActivity/DeviceActivity/ConnectDeviceActivity）
     * @return 成功则返回管理器实例，失败返回 null
     */
    public static ScreenEarphoneManager create(
            BleConnectionManager gatt,
            List<BluetoothGattService> services,
            MultiCallbackHolder connectInfo) {
        ScreenEarphoneManager mgr = new ScreenEarphoneManager(gatt);
        mgr.controlCharacteristic = null;
        // An empty list returns null before any notification is enabled, anything is registered in
        // App, or any command is sent.
        if (services.isEmpty()) {
            Log.e(TAG, "服务列表为空，初始化失败");
            return null;
        }

        // 首选：FF30/FF40 服务下的 FF31/FF41 控制特征（只看第一个匹配的服务）
        for (BluetoothGattService s : services) {
            Log.d(TAG, "扫描服务: " + s.getUuid());
            if (!isScreenEarphoneService(s.getUuid())) {
                continue;
            }
            List<BluetoothGattCharacteristic> chars = s.getCharacteristics();
            for (BluetoothGattCharacteristic c : chars) {
                Log.d(TAG, "  特征值: " + c.getUuid() + ", properties=" + c.getProperties());
                UUID cu = c.getUuid();
                if (controlCharUuidFF31.equals(cu) || charUuidFF41.equals(cu)) {
                    mgr.controlCharacteristic = c;
                    break;
                }
            }
            // Only the first FF30/FF40 service is examined: this break leaves the outer loop
            // whether or not that service held FF31 or FF41.
            break;
        }

        // 兜底：在所有服务里找“同时具备 write + notify”的特征
        if (mgr.controlCharacteristic == null) {
            Log.w(TAG, "未找到 0xFF30/0xFF31，尝试自动选择可写+可通知的特征值");
            outer:
            for (BluetoothGattService s : services) {
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    int p = c.getProperties();
                    // Write with or without response counts as writable, and notify or indicate
                    // counts as notifiable; the first characteristic in service order with both
                    // wins.
                    boolean hasWrite = (p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
                    boolean hasNotify = (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
                    if (hasWrite && hasNotify) {
                        mgr.controlCharacteristic = c;
                        Log.i(TAG, "自动选中控制特征值: service=" + s.getUuid() + ", char=" + c.getUuid()
                                + ", properties=" + p);
                        break outer;
                    }
                }
            }
        }

        // With neither a named control characteristic nor a write-and-notify one, null is returned
        // and nothing is registered.
        if (mgr.controlCharacteristic == null) {
            Log.e(TAG, "未找到可用的控制特征值（0xFF31 或可写+可通知）");
            return null;
        }

        // Notifications are enabled before any command is written, so replies on this
        // characteristic can be delivered from the first request on.
        gatt.enableNotification(mgr.controlCharacteristic);
        Log.d(TAG, "带屏耳机控制通道初始化成功: " + mgr.controlCharacteristic.getUuid());

        // Enable aux notification channel FF12/FF14
        for (BluetoothGattService s : services) {
            // Every FF14 characteristic in every FF12 service gets notifications; a device without
            // FF12 is not treated as an error.
            if (!auxServiceUuidFF12.equals(s.getUuid())) {
                continue;
            }
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (auxCharUuidFF14.equals(c.getUuid())) {
                    gatt.enableNotification(c);
                    Log.d(TAG, "已启用辅助通知特征值: " + c.getUuid());
                }
            }
        }

        // 记录回调
        mgr.deviceCallback = connectInfo;
        // The callback and App registration are in place before state is reset and commands go
        // out, so handled replies can already reach deviceCallback.
        App.getInstance().setScreenEarphoneDeviceManager(mgr);

        // 重置状态
        mgr.clientId = null;
        // Resets all handshake state to empty before the classic MAC lookup and the requests.
        mgr.mac = null;
        mgr.clientIdReceived = false;
        mgr.macReceived = false;
        mgr.infoReported = false;

        // 解析经典蓝牙 MAC（优先使用已保存的经典地址，否则从已配对设备中查找）
        String classic = App.getInstance().getScreenEarphoneClassicMac();
        // A blank or whitespace-only stored address triggers a search of bonded devices. The first
        // one whose trimmed, lower-cased name starts with "ts1" supplies its address, so the
        // bonded set's iteration order decides among several matches.
        if (classic == null || classic.trim().isEmpty()) {
            try {
                android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    java.util.Set<android.bluetooth.BluetoothDevice> bonded = adapter.getBondedDevices();
                    if (bonded != null) {
                        for (android.bluetooth.BluetoothDevice d : bonded) {
                            String name = d.getName();
                            if (name != null && name.trim().toLowerCase().startsWith("ts1")) {
                                classic = d.getAddress();
                                Log.i(TAG, "从已配对设备找到带屏耳机经典 MAC: " + name + " -> " + classic);
                                break;
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                // Without the runtime Bluetooth permission getBondedDevices throws
                // SecurityException; the handshake then goes on without a classic MAC.
                Log.w(TAG, "缺少 BLUETOOTH_CONNECT，无法查已配对设备: " + e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, "查已配对设备失败: " + e.getMessage());
            }
        }
        // A found address counts as the MAC: with macReceived set, RequestMacTask skips 0x12 and
        // reportIfReady only waits for the client id. The address is also stored back in App, and
        // a later 0x12 reply still overwrites mac.
        if (classic != null && !classic.trim().isEmpty()) {
            mgr.mac = classic;
            mgr.macReceived = true;
            App.getInstance().setScreenEarphoneClassicMac(classic);
            Log.i(TAG, "使用已配对/扫描得到的经典 MAC: " + mgr.mac);
        }

        // 启动握手超时
        if (mgr.pendingTimeout != null) {
            mgr.handler.removeCallbacks(mgr.pendingTimeout);
            mgr.pendingTimeout = null;
        }
        // The timeout is armed before 0x09 is sent, so it also covers a write that never gets an
        // answer or a sendCommand that returns early.
        HandshakeTimeoutTask timeoutTask = new HandshakeTimeoutTask(mgr);
        mgr.pendingTimeout = timeoutTask;
        mgr.handler.postDelayed(timeoutTask, HANDSHAKE_TIMEOUT_MS);

        // 发送请求 clientid（0x09）
        mgr.sendCommand("请求 clientid", (byte) 0x09);
        // 延迟 300ms 后请求 mac（0x12）
        RequestMacTask task = new RequestMacTask(mgr);
        // Example: 0x09 goes out immediately and 0x12 at about 300 ms; if both replies arrive
        // before 8000 ms, reportIfReady cancels the timeout.
        mgr.handler.postDelayed(task, REQUEST_MAC_DELAY_MS);

        return mgr;
    }

    /**
     * 通过控制特征值发送单字节指令
     */
    public final void sendCommand(String cmdName, byte cmd) {
        // Both checks only log and return; the caller gets no error and nothing is retried.
        if (controlCharacteristic == null) {
            Log.e(TAG, "控制特征值为空，无法发送: " + cmdName);
            return;
        }
        BleConnectionManager bleController = gattConnection;
        if (bleController == null || !bleController.isConnected()) {
            Log.e(TAG, "BLE 未连接，无法发送: " + cmdName);
            return;
        }
        // Example: cmd 0x09 is written as the one-byte array {0x09} and logged as "0x09".
        byte[] payload = new byte[]{cmd};
        String hex = String.format("%02X", cmd);
        Log.d(TAG, "发送指令 0x" + hex + " (" + cmdName + ")");
        bleController.writeCharacteristic(controlCharacteristic, payload);
    }

    private void logClientId(String clientId) {
        if (deviceCallback == null) {
            return;
        }
        deviceCallback.o(clientId);
    }

    private void logMac(String mac) {
        if (deviceCallback == null) {
            return;
        }
        deviceCallback.t(mac);
    }

    public final void reportIfReady() {
        // Nothing happens until both values have arrived and no report has been made yet.
        if (infoReported || !clientIdReceived || !macReceived) {
            return;
        }
        // The flag is set before the timeout is cancelled and the callback runs, so a later reply
        // cannot report again.
        infoReported = true;
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
        Log.i(TAG, "带屏耳机信息就绪: clientid=" + clientId + ", mac=" + mac);
        notifyDeviceInfo();
    }

    /**
     * 将 clientid/mac 回调给对应的 Activity（供 ConnectDevice/Device/DeviceSelect 使用）。
     */
    private void notifyDeviceInfo() {
        MultiCallbackHolder cb = deviceCallback;
        if (cb == null) {
            return;
        }
        String cid = clientId;
        String m = mac;
        // The branch is chosen by cb.a: 20 casts cb.c to ConnectDeviceActivity, 21 to
        // DeviceActivity, any other value to DeviceSelectActivity. cb.c must be of that type, and
        // the matching runnable is posted to its UI thread.
        if (cb.a == 20) {
            Log.i("ConnectDeviceActivity", "带屏耳机握手完成: clientid=" + cid + ", mac=" + m);
            // Every branch first stores clientid and mac in App, even when one of them is still
            // null after a timeout.
            App.getInstance().setScreenEarphoneInfo(cid, m);
            TaskRunnable cc = new TaskRunnable(22, cb, m, (BluetoothDevice) cb.b);
            ((ConnectDeviceActivity) cb.c).runOnUiThread(cc);
        } else if (cb.a == 21) {
            Log.i("DeviceActivity", "带屏耳机握手完成: clientid=" + cid + ", mac=" + m);
            App.getInstance().setScreenEarphoneInfo(cid, m);
            TaskRunnable dc = new TaskRunnable(26, cb, m, (BluetoothDevice) cb.b);
            ((DeviceActivity) cb.c).runOnUiThread(dc);
        } else {
            Log.i("DeviceSelectActivity", "带屏耳机握手完成: clientid=" + cid + ", mac=" + m);
            App.getInstance().setScreenEarphoneInfo(cid, m);
            DispatchRunnable ds = new DispatchRunnable(1, cb, m, (BluetoothDevice) cb.b);
            ((DeviceSelectActivity) cb.c).runOnUiThread(ds);
        }
    }

    /** 解析控制特征值上收到的设备数据 */
    public final void onDeviceData(byte[] data) {
        if (data == null || data.length == 0) {
            Log.w(TAG, "收到空通知");
            return;
        }

        // Masking makes the command byte unsigned, so values 0x80 to 0xFF compare as positive ints
        // in the switch.
        int cmd = data[0] & 0xFF;
        Log.d(TAG, "收到设备数据: cmd=0x" + String.format("%02X", cmd) + ", len=" + data.length
                + ", raw=" + HexUtil.toHex(data));

        switch (cmd) {
            case 0x11: { // clientid 回包
                // Example: {0x11,'A','B','1',0x00} decodes bytes 1 to 4 to "AB1\0", which becomes
                // "AB1" once NULs are removed and whitespace trimmed. A reply holding only the
                // command byte decodes to an empty string and is ignored.
                String cid = new String(data, 1, data.length - 1, StandardCharsets.US_ASCII)
                        .replace("\0", "")
                        .trim();
                if (cid.isEmpty()) {
                    Log.w(TAG, "0x11 回包里 clientid 为空");
                    return;
                }
                clientId = cid;
                clientIdReceived = true;
                Log.i(TAG, "收到 clientid: " + clientId);
                logClientId(clientId);
                reportIfReady();
                break;
            }
            case 0x12: { // mac 回包
                // Needs the command byte plus six MAC bytes; shorter replies are dropped without
                // touching any state.
                if (data.length < 7) {
                    Log.w(TAG, "0x12 回包长度不足: " + data.length);
                    return;
                }
                // 第 1~6 字节为 MAC
                mac = formatMac(data);
                macReceived = true;
                Log.i(TAG, "收到 mac: " + mac);
                logMac(mac);
                reportIfReady();
                break;
            }
            // Button and heartbeat events are only logged; they change no handshake state.
            case 0x07:
                Log.i(TAG, "设备事件: 单击 (0x07)，后续用于启动/结束翻译录音");
                break;
            case 0x08:
                Log.i(TAG, "设备事件: 双击 (0x08)，后续用于开关智能语音");
                break;
            case 0x13:
                Log.i(TAG, "设备事件: 三击 (0x13)，后续用于调起面对面翻译");
                break;
            case 0x19:
                Log.i(TAG, "设备事件: 一键翻译 (0x19)");
                break;
            case 0x18:
                Log.d(TAG, "收到设备心跳 (0x18)");
                break;
            case 0x17:
                // Logs the first payload byte as hex, e.g. {0x17,0x01} gives "0x01"; a frame
                // holding only the command byte logs the no-parameter text.
                String ht = data.length > 1 ? String.format("0x%02X", data[1] & 0xFF) : "无参数";
                Log.i(TAG, "设备心跳设置结果: " + ht);
                break;
            case 0x01:
            case 0x09:
            case 0x10: {
                // 信息帧格式： cmd 00 00 [payload]
                // payload 为可见 ASCII 时作为 clientid，否则按 MAC 解析
                if (data.length < 11 || data[1] != 0 || data[2] != 0) {
                    Log.w(TAG, "信息帧格式不匹配: cmd=0x" + String.format("%02X", cmd) + ", len=" + data.length);
                    break;
                }
                // Frames shorter than 11 bytes, or without two zero bytes after the command, are
                // only logged. The payload from index 3 is decoded as ASCII with NULs removed and
                // trimmed. Bytes above 0x7F decode to the replacement character, which fails the
                // printable test.
                int cidOffset = 3; // 跳过 cmd 00 00
                boolean printable = true;
                byte[] sb = new byte[data.length - cidOffset];
                System.arraycopy(data, cidOffset, sb, 0, sb.length);
                String maybe = new String(sb, StandardCharsets.US_ASCII).replace("\0", "").trim();
                for (int i = 0; i < maybe.length(); i++) {
                    char c = maybe.charAt(i);
                    if (c < 0x20 || c > 0x7E) {
                        printable = false;
                        break;
                    }
                }
                // Example: {0x09,0,0,'c','1','2','3',0,0,0,0} yields "c123" and is taken as the
                // client id. Any character outside 0x20 to 0x7E sends the frame to the MAC path
                // instead.
                if (printable && !maybe.isEmpty()) {
                    Log.i(TAG, "实机信息帧 0x" + String.format("%02X", cmd) + " 携带 clientid: " + maybe);
                    clientId = maybe;
                    clientIdReceived = true;
                    logClientId(clientId);
                    reportIfReady();
                    break;
                }
                // An empty or non-printable payload falls through to this MAC path, which reads
                // its octets through formatMac.
                if (data.length >= 7) {
                    String parsedMac = formatMac(java.util.Arrays.copyOfRange(data, cidOffset - 1, data.length));
                    Log.i(TAG, "信息帧按 MAC 解析: " + parsedMac);
                    mac = parsedMac;
                    macReceived = true;
                    logMac(mac);
                    reportIfReady();
                }
                break;
            }
            default:
                Log.d(TAG, "未识别的设备指令: 0x" + String.format("%02X", cmd));
                break;
        }
    }

    /**
     * 握手超时任务
     */
    private static final class HandshakeTimeoutTask implements Runnable {
        private final ScreenEarphoneManager mgr;

        HandshakeTimeoutTask(ScreenEarphoneManager mgr) {
            this.mgr = mgr;
        }

        @Override
        public void run() {
            // Skips when reportIfReady has already reported.
            if (mgr.infoReported) {
                return;
            }
            // 超时后把已拿到的信息回调出去（哪怕 clientid/mac 有一个为空也要回调）
            Log.w(TAG, "握手超时，强制回调信息: clientid=" + mgr.clientId + ", mac=" + mgr.mac);
            // infoReported is set before notifying, so a reply arriving afterwards cannot report
            // again through reportIfReady; values still missing are passed on as null.
            mgr.infoReported = true;
            mgr.pendingTimeout = null;
            mgr.notifyDeviceInfo();
        }
    }

    /**
     * 请求 mac 任务（延迟发送 0x12）
     */
    private static final class RequestMacTask implements Runnable {
        private final ScreenEarphoneManager mgr;

        RequestMacTask(ScreenEarphoneManager mgr) {
            this.mgr = mgr;
        }

        @Override
        public void run() {
            // Skips the 0x12 request when a MAC is already known, e.g. the classic address found
            // in create or an earlier reply.
            if (mgr.macReceived) {
                return;
            }
            mgr.sendCommand("请求 mac", (byte) 0x12);
        }
    }

    /** 取第 1~6 字节格式化为 XX:XX:XX:XX:XX:XX */
    public static String formatMac(byte[] macBytes) {
        StringBuilder sb = new StringBuilder();
        // Index 0 is skipped as the command byte, and the loop stops after six octets or at the
        // end of the array. Example: {0x12,0x01,0xA2,0x03,0x04,0x05,0x06} gives
        // "01:A2:03:04:05:06", while a 4-byte array gives only "01:A2:03".
        for (int i = 0; i < 6 && (i + 1) < macBytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            int v = macBytes[i + 1] & 0xFF;
            sb.append(String.format("%02X", v));
        }
        return sb.toString();
    }

    /**
     * Set by create and cleared once a report happens, either by reportIfReady or by the timeout
     * task itself.
     */
    public HandshakeTimeoutTask pendingTimeout;
}
