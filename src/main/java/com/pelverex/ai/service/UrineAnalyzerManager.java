/*
 * Drives a Bluetooth urine analyzer through the Melnovel SDK singletons: scanning, connecting,
 * starting a check and sending commands, with outcomes reported to one BleDeviceCallback. Each
 * phase registers its own listener object with Notify (scanListener, connectListener,
 * dataListener), and disconnect unregisters all of them. The held device, the last device kept for
 * reconnect, and cached check results with their timestamp are shared state. setCallback uses that
 * state to redeliver recent results to a newly attached callback. The scanning and connecting
 * flags stop the same phase from being started twice.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.configs.BleConfig;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.tools.Products;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class UrineAnalyzerManager {
    private static final String TAG = "UrineAnalyzerManager";
    /**
     * Millisecond timestamp of cachedResults, compared with System.currentTimeMillis() in
     * setCallback; startCheck resets it to 0 along with the cache.
     */
    public long cacheTime;
    public HashMap cachedResults;
    public BleDeviceCallback callback;
    public BleDevice device;
    public DeviceLinkListener connectListener;
    public DeviceDataNotifier dataListener;
    public boolean scanning = false;
    public boolean connecting = false;
    public boolean autoReconnect = false;
    public int reconnectCount = 0;
    /**
     * lastDevice and lastMac are filled by disconnect before the device is cleared, and reconnect
     * reuses lastDevice.
     */
    public BleDevice lastDevice = null;
    public String lastMac = null;
    public DeviceSearchListener scanListener;

    public UrineAnalyzerManager(Context context) {
        try {
            // SDK setup runs only when no BleConfig is present yet, so creating several managers
            // keeps the first configuration. Any exception is logged and swallowed, leaving the
            // manager constructed.
            if (Melnovel.getSingle().bleConfig == null) {
                Log.d(TAG, "Melnovel SDK 未初始化，开始初始化");
                Melnovel.getSingle().setContext(context.getApplicationContext());
                BleConfig config = new BleConfig((Integer) 15, "Y911", true);
                Melnovel.getSingle().bleConfig = config;
                Log.d(TAG, "Melnovel SDK 初始化完成");
            } else {
                Log.d(TAG, "Melnovel SDK 已初始化，跳过重复初始化");
            }
        } catch (Exception e) {
            Log.e(TAG, "Melnovel SDK 初始化检查失败: " + e.getMessage(), e);
        }
    }

    public void connect(BleDevice device) {
        // Refuses a second attempt while one is in progress or a device is already held. This
        // method never assigns device, and it clears connecting only when the connect call throws.
        if (this.connecting || isConnected()) {
            Log.w(TAG, "正在连接或已连接");
            return;
        }
        this.connecting = true;
        String mac = "Unknown";
        try {
            // Reading the MAC or model may throw; failures leave "Unknown" or null so logging and
            // the listener still get a value.
            mac = device.getMac();
        } catch (Exception e) {
        }
        String model = null;
        try {
            model = device.getModel();
        } catch (Exception e2) {
        }
        Log.d(TAG, "开始连接设备: " + model + " - " + mac);
        // The listener is registered before device.connect() so connection events raised
        // immediately are not missed; it receives the MAC read above.
        this.connectListener = new DeviceLinkListener(mac, this);
        try {
            Notify.getSingle().listen(this.connectListener);
            device.connect();
        } catch (Exception e3) {
            Log.e(TAG, "连接失败: " + e3.getMessage(), e3);
            this.connecting = false;
            try {
                Notify.getSingle().remove(this.connectListener);
            } catch (Exception e4) {
            }
            this.connectListener = null;
            if (this.callback != null) {
                this.callback.onStatus("连接失败: " + e3.getMessage());
            }
        }
    }

    public void disconnect() {
        if (this.device != null) {
            // The device is remembered before being cleared so reconnect() can use it later;
            // lastMac is only refreshed when getMac succeeds.
            this.lastDevice = this.device;
            try {
                this.lastMac = this.device.getMac();
            } catch (Exception e) {
                Log.e(TAG, "保存MAC失败: " + e.getMessage(), e);
            }
            try {
                this.device.disConnect();
            } catch (Exception e2) {
                Log.e(TAG, "断开连接失败: " + e2.getMessage(), e2);
            }
            this.device = null;
            Log.d(TAG, "断开设备连接");
        }
        // Listeners are removed even when no device is held, so disconnect also cancels a scan or
        // a pending connect. All removals share one try, so an exception in one skips the removals
        // after it.
        try {
            if (this.connectListener != null) {
                Notify.getSingle().remove(this.connectListener);
                this.connectListener = null;
            }
            if (this.dataListener != null) {
                Notify.getSingle().remove(this.dataListener);
                this.dataListener = null;
            }
            if (this.scanListener != null) {
                Notify.getSingle().remove(this.scanListener);
                this.scanListener = null;
            }
        } catch (Exception e3) {
            Log.e(TAG, "取消注册监听失败: " + e3.getMessage(), e3);
        }
        this.scanning = false;
        this.connecting = false;
    }

    public boolean isConnected() {
        return this.device != null;
    }

    public void reconnect() {
        // With no earlier disconnect there is nothing to reconnect; the callback, if set, gets a
        // status message rather than an error.
        if (this.lastDevice == null) {
            Log.w(TAG, "没有可重连的设备");
            if (this.callback != null) {
                this.callback.onStatus("没有可重连的设备");
                return;
            }
            return;
        }
        Log.d(TAG, "重连设备: " + this.lastMac);
        // autoReconnect is set before connecting, and connect's own guard may still reject the
        // call if a connection is in progress.
        this.autoReconnect = true;
        connect(this.lastDevice);
    }

    /**
     * Without a device the error goes to onError and nothing is sent; send failures are likewise
     * reported through onError rather than thrown.
     */
    public void sendCommand(Check check, Cmd cmd) {
        if (this.device == null) {
            Log.w(TAG, "设备未连接");
            if (this.callback != null) {
                this.callback.onError("设备未连接");
                return;
            }
            return;
        }
        try {
            this.device.send(check, cmd.id, null);
            Log.d(TAG, "发送命令: check=" + check.toString() + ", cmd=" + cmd.toString());
        } catch (Exception e) {
            Log.e(TAG, "发送命令失败: " + e.getMessage(), e);
            if (this.callback != null) {
                this.callback.onError("发送命令失败: " + e.getMessage());
            }
        }
    }

    public void enableAutoReconnect() {
        this.autoReconnect = true;
        this.reconnectCount = 0;
        Log.d(TAG, "自动重连已" + "启用");
    }

    public void registerDataListener() {
        this.dataListener = new DeviceDataNotifier(this);
        try {
            Notify.getSingle().listen(this.dataListener);
        } catch (Exception e) {
            Log.e(TAG, "注册数据监听失败: " + e.getMessage(), e);
        }
    }

    public boolean startCheck(int handwareCode) {
        if (this.device == null) {
            Log.w(TAG, "设备未连接，无法启动检测(handwareCode=" + handwareCode + ")");
            if (this.callback != null) {
                this.callback.onError("设备未连接");
            }
            return false;
        }
        Log.d(TAG, "开始检测(handwareCode=" + handwareCode + ")");
        // Clearing the cache first means results from a previous check cannot be redelivered by
        // setCallback once a new check starts.
        this.cachedResults = null;
        this.cacheTime = 0L;
        try {
            List<Check> checks = Products.supportChecks(this.device);
            if (checks == null || checks.isEmpty()) {
                Log.w(TAG, "设备没有支持的检测项");
                return false;
            }
            Check targetCheck = null;
            Iterator<Check> it = checks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Check c = it.next();
                // The first supported check whose handwareCode equals the argument is used, and
                // checks with a null code are skipped. For example, with codes [null, 3, 5] and
                // handwareCode 5, the third check is chosen.
                if (c.handwareCode != null && c.handwareCode.intValue() == handwareCode) {
                    targetCheck = c;
                    break;
                }
            }
            if (targetCheck == null) {
                Log.w(TAG, "未找到 handwareCode=" + handwareCode + " 的检测项，可用检测项:");
                for (Check c2 : checks) {
                    Log.w(TAG, "  - " + c2.name + " (code=" + c2.handwareCode + ")");
                }
                return false;
            }
            List<Cmd> cmds = targetCheck.getCmds();
            if (cmds == null || cmds.isEmpty()) {
                Log.w(TAG, "检测项 " + targetCheck.name + " 没有可用的指令");
                return false;
            }
            Cmd startCmd = null;
            Iterator<Cmd> it2 = cmds.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                Cmd c3 = it2.next();
                // A command whose step name equals "start" in any letter case is preferred; if
                // none matches, the first command is used. So commands [stop, START] send START,
                // and [a, b] with no start step send a.
                if (c3.step != null && "start".equalsIgnoreCase(c3.step.name())) {
                    startCmd = c3;
                    break;
                }
            }
            if (startCmd == null) {
                startCmd = cmds.get(0);
            }
            Log.d(TAG, "发送检测命令: check=" + targetCheck.name + " (code=" + targetCheck.handwareCode + "), cmd=" + startCmd.desc + " (type=" + (startCmd.step != null ? startCmd.step.name() : "null") + ")");
            this.device.send(targetCheck, startCmd.id, null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "启动检测(handwareCode=" + handwareCode + ")失败: " + e.getMessage(), e);
            if (this.callback != null) {
                this.callback.onError("启动检测失败: " + e.getMessage());
            }
            return false;
        }
    }

    public void setCallback(BleDeviceCallback callback) {
        String str;
        this.callback = callback;
        boolean isConnected = isConnected();
        if (this.dataListener != null) {
            str = "已注册";
        } else {
            str = "未注册";
        }
        Log.d(TAG, "设置回调，设备连接状态: " + isConnected + ", 数据监听器状态: " + str);
        // A data listener is registered only once, on the first callback set while connected;
        // later setCallback calls keep the existing listener.
        if (isConnected() && this.dataListener == null) {
            Log.d(TAG, "首次注册数据监听器");
            registerDataListener();
        }
        if (this.callback != null && this.cachedResults != null && !this.cachedResults.isEmpty()) {
            long now = System.currentTimeMillis();
            // Cached results older than ten minutes are dropped instead of being redelivered
            if (now - this.cacheTime > 600000) {
                Log.d(TAG, "缓存的检测结果已过期，丢弃");
                this.cachedResults = null;
                this.cacheTime = 0L;
            } else {
                Log.d(TAG, "检测到数据丢失，自动重新投递结果到界面");
                // Redelivery is posted to the main looper so the callback runs on the UI thread
                // regardless of which thread called setCallback.
                new Handler(Looper.getMainLooper()).post(new CallbackDispatcher(this.callback, 28, this.cachedResults));
            }
        }
    }

    public void startScan() {
        if (this.scanning) {
            Log.w(TAG, "已经在扫描中");
            return;
        }
        // scanning is set before listening so a second call during startup is rejected; it is
        // cleared again if listen or scan throws.
        this.scanning = true;
        this.scanListener = new DeviceSearchListener(this);
        try {
            Notify.getSingle().listen(this.scanListener);
            Melnovel.getSingle().scan();
            Log.d(TAG, "开始扫描设备");
        } catch (Exception e) {
            Log.e(TAG, "扫描启动失败: " + e.getMessage(), e);
            this.scanning = false;
            try {
                Notify.getSingle().remove(this.scanListener);
            } catch (Exception e2) {
            }
            this.scanListener = null;
            if (this.callback != null) {
                this.callback.onError("扫描启动失败: " + e.getMessage());
            }
        }
    }

    public void stopScan() {
        if (this.scanning) {
            try {
                Melnovel.getSingle().stop();
                if (this.scanListener != null) {
                    Notify.getSingle().remove(this.scanListener);
                }
            } catch (Exception e) {
                Log.e(TAG, "停止扫描失败: " + e.getMessage(), e);
            }
            this.scanning = false;
            Log.d(TAG, "停止扫描");
        }
    }
}
