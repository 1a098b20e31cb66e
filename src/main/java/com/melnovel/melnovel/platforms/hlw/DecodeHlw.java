/*
 * Turns callbacks from the ECG measurement stack into NotifyResp events published through Notify,
 * and builds the per-device BleCommandHandler used for long recordings. As a DecodeListener it
 * receives live samples, status frames, transfer progress, cache clearing and final results, and
 * wraps each in a parameter map tagged with the same check label and checkCode "7". As a
 * BleCommandListener it writes command bytes to the device. PlatformHlw shares the single
 * instance, sets its device before use, reads measureState and toggles stopped, which silences
 * every data callback.
 */
package com.melnovel.melnovel.platforms.hlw;

import base.DecodeBase;

import sync.SyncMetrics;
import sync.SyncPrefs;

import ble.BleCommandHandler;
import measure.BleCommandListener;
import measure.BleResultHandler;
import measure.DecodeListener;

import app.protocol.EcgBean;

import ecg.BleDataDispatcher;
import ecg.DynamicEcgObserver;
import ecg.EcgSyncHandler;

import event.EventHub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.HashMap;

public class DecodeHlw extends DecodeBase implements DecodeListener, BleCommandListener {
    /**
     * Created eagerly when the class loads, so the constructor runs at that point and needs
     * Melnovel.getSingle() to return a usable Context by then.
     */
    public static final DecodeHlw instance = new DecodeHlw();
    /**
     * Cached by getCommandHandler and cleared in onDone once a ".z" record file arrives, so the
     * next call builds a fresh handler and observer.
     */
    public BleCommandHandler commandHandler;
    /**
     * Set true by the stop command for short measurements and false after every start; while true,
     * the data callbacks return without publishing.
     */
    public boolean stopped = false;
    /**
     * Written only by onMeasureState; the start command in PlatformHlw refuses to send unless this
     * is 0.
     */
    public int measureState;

    public final BleResultHandler resultHandler;
    /**
     * Handed out by accept; nothing in this class puts entries into it.
     */
    public final HashMap resultValues = new HashMap();

    /**
     * Creates SyncPrefs only when no instance exists yet, so a second construction reuses the
     * stored prefs instead of replacing them.
     */
    public DecodeHlw() {
        Context context = Melnovel.getSingle().getContext();

        if (SyncPrefs.instance == null) {
            SyncPrefs.instance = new SyncPrefs(context);
        }

        SyncMetrics.cacheDir = context.getCacheDir();

        // The result handler gets a main-looper Handler, so work it posts runs on the UI thread,
        // and it keeps this decoder as owner for its callbacks.
        BleResultHandler b = new BleResultHandler();
        b.listener = this;
        b.callback = this;
        b.handler = new Handler(Looper.getMainLooper());

        resultHandler = b;
    }

    public final void onVersion(String version) {
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
    }

    /**
     * Publishes a block of live ECG samples as a countDown event with the samples joined into one
     * string, e.g. {1.5, 2} becomes "1.500000,2.000000" after the trailing comma is removed.
     */
    @Override
    public final void onEcgData(int seq, float[] date) {
        if (this.stopped) {
            return;
        }
        date.toString();
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
        StringBuilder sb = new StringBuilder();
        for (float f : date) {
            sb.append(String.format("%f,", Float.valueOf(f)));
        }
        sb.deleteCharAt(sb.length() - 1);
        HashMap<String, Object> params = new HashMap<>();
        params.put("ecgData", sb.toString());
        params.put("countNum", String.format("%d", Integer.valueOf(seq)));
        params.put("check", "心电");
        params.put("checkCode", "7");
        Notify.getSingle().onNext(new NotifyResp(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], CmdType.countDown, params)));
    }

    /**
     * Publishes a status frame as a message event; every value is stored as a decimal string
     * except temperature, which stays a boxed Integer.
     */
    @Override
    public final void onNoEcgData(int seq, int battery, int leadOff, int heartRate, int temperature) {
        if (stopped) {
            return;
        }
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
        HashMap hashMap = new HashMap();
        hashMap.put("seq", String.format("%d", Integer.valueOf(seq)));
        hashMap.put("battery", String.format("%d", Integer.valueOf(battery)));
        hashMap.put("isLeadOff", String.format("%d", Integer.valueOf(leadOff)));
        hashMap.put("heartRate", String.format("%d", Integer.valueOf(heartRate)));
        hashMap.put("temperature", Integer.valueOf(temperature));
        hashMap.put("check", "心电");
        hashMap.put("checkCode", "7");
        NotifyResp notifyResp = new NotifyResp(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], CmdType.message, hashMap));
        Notify.getSingle().onNext(notifyResp);
    }

    /**
     * Publishes transfer progress as a callData event; "progress" is the integer quotient total /
     * received, e.g. total 100 and received 25 give "4", and "rr" carries received unchanged.
     */
    @Override
    public final void onReceiving(int method, String str, String remainingTime, int total, int received) {
        if (stopped) {
            return;
        }
        String.format("Hlw: 进度文本: %s --- 剩余时间: %s ----- 当前进度值: %d ---- 最大值: %d",
                str, remainingTime, Integer.valueOf(total), Integer.valueOf(received));
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
        HashMap hashMap = new HashMap();
        hashMap.put("message", str);
        hashMap.put("hasTime", remainingTime);
        hashMap.put("progress", String.format("%d", Integer.valueOf(total / received)));
        hashMap.put("rr", String.format("%d", Integer.valueOf(received)));
        hashMap.put("suggestion", "请等待接收数据完毕!");
        hashMap.put("check", "心电");
        hashMap.put("checkCode", "7");
        NotifyResp notifyResp = new NotifyResp(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], CmdType.callData, hashMap));
        Notify.getSingle().onNext(notifyResp);
    }

    /**
     * Publishes the final result event. A null bean yields only a message and suggestion;
     * otherwise the record length defaults to "0", and a non-empty endTime is parsed with
     * Double.valueOf into "temperature", which throws NumberFormatException on non-numeric text.
     */
    @Override
    public final void onDone(EcgBean ecgBean) {
        if (this.stopped) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("check", "心电");
        params.put("checkCode", "7");
        if (ecgBean != null) {
            String str = ecgBean.recordTime;
            if (str == null) {
                str = "0";
            }
            params.put("length", str);
            params.put("partWave", "");
            params.put("heartRate", ecgBean.heart);
            if (ecgBean.endTime != null && ecgBean.endTime.length() > 0) {
                params.put("temperature", Double.valueOf(ecgBean.endTime));
            }
            if (ecgBean.filePath != null) {
                params.put("filePath", ecgBean.filePath);
                if (ecgBean.filePath.endsWith(".z")) {
                    // the record file is complete: detach the dynamic handler's observers and drop it
                    BleCommandHandler commandHandler = getCommandHandler();
                    DynamicEcgObserver ecgObserver = commandHandler.observer;
                    if (ecgObserver != null) {
                        BleDataDispatcher dispatcher = EventHub.getDispatcher();
                        dispatcher.notifier.deleteObserver(ecgObserver);
                        commandHandler.observer = null;
                    }
                    EcgSyncHandler syncHandler = commandHandler.syncHandler;
                    if (syncHandler != null) {
                        EventHub.getDispatcher().notifier.deleteObserver(syncHandler);
                        commandHandler.syncHandler = null;
                    }
                    this.commandHandler = null;
                }
            }
        } else {
            params.put("message", "测量时间过短!");
            params.put("suggestion", "请重新测量! 并保证测量时间大于10 分钟");
        }
        NotifyResp<NotifyResp.BleNotifyData> notifyBody = new NotifyResp<>(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], CmdType.result, params));
        Notify.getSingle().onNext(notifyBody);
    }

    /**
     * Builds the command handler once per device and returns the cached one afterwards. The
     * handler reads BleCommandHandler.mode only while being built; after that only the long start
     * in PlatformHlw passes a new mode on. Building registers a DynamicEcgObserver on the shared
     * dispatcher and resets SyncMetrics to (0, 0). Throws IllegalArgumentException when the
     * device's manufacturer data is null or shorter than 15 bytes.
     */
    public final BleCommandHandler getCommandHandler() {
        if (this.commandHandler == null) {
            BleDevice device = this.device;
            byte[] manufacturerData = device.advertisementData.getkCBAdvDataManufacturerData();

            byte[] extractedBytes = null;
            if (manufacturerData == null || manufacturerData.length < 15) {
                throw new IllegalArgumentException("Input data is too short");
            }
            // the device serial is the 15 bytes following the first 0xFF marker
            for (int i = 0; i < manufacturerData.length; i++) {
                // Masking with 0xff compares the unsigned byte value; for a marker at index 2 the
                // serial is taken from indexes 3 through 17.
                if ((manufacturerData[i] & 0xff) == 0xff) {
                    if (i + 16 > manufacturerData.length) {
                        throw new IllegalArgumentException("Not enough data after 0xFF to extract 15 bytes.");
                    }
                    extractedBytes = new byte[15];
                    System.arraycopy(manufacturerData, i + 1, extractedBytes, 0, 15);
                    break;
                }
            }
            // Decodes the serial bytes with the platform default charset.
            String deviceSN = new String(extractedBytes);
            BleCommandHandler commandHandler = new BleCommandHandler();
            commandHandler.handler = new Handler(Looper.getMainLooper());
            commandHandler.active = true;
            commandHandler.state = -1;
            commandHandler.deviceSn = deviceSN;
            commandHandler.owner = this;

            // only modes 2 and 5 are passed on, anything else falls back to 2
            int mode = BleCommandHandler.mode;
            // For example mode 5 passes through, while mode 6 makes the observer run with mode 2.
            int responseTimeout = mode;
            if (mode != 2 && mode != 5) {
                responseTimeout = 2;
            }

            DynamicEcgObserver d = new DynamicEcgObserver();
            d.lastState = -1;
            d.mode = responseTimeout;
            d.listener = commandHandler;

            BleDataDispatcher dispatcher = EventHub.getDispatcher();
            dispatcher.notifier.addObserver(d);

            SyncMetrics.record(0, 0);

            commandHandler.observer = d;
            this.commandHandler = commandHandler;
        }
        return this.commandHandler;
    }

    @Override
    public final void onCacheClear(String message) {
        if (this.stopped) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("message", message);
        params.put("suggestion", "请等待清理完毕!");
        params.put("check", "心电");
        params.put("checkCode", "7");
        NotifyResp<NotifyResp.BleNotifyData> notifyBody = new NotifyResp<>(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], CmdType.message, params));
        Notify.getSingle().onNext(notifyBody);
    }

    /**
     * Called by the command handler; writes the bytes to whatever device getDecodeCmd last stored,
     * and unlike the data callbacks it ignores stopped.
     */
    @Override
    public final void onSendCMD(byte[] data) {
        data.toString();
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
        this.device.send(data, false);
    }

    @Override
    public final void onStartMeasure(long timestamp) {
    }

    /**
     * Only records the state; the start command reads it to decide whether a measurement may
     * begin.
     */
    @Override
    public final void onMeasureState(int state) {
        this.measureState = state;
        String.format("Hlw: 测量状态: %d", Integer.valueOf(state));
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
    }

    @Override
    public final void onStopMeasure() {
    }

    /**
     * Passes the shared resultValues map to the given DecodeInterface.
     */
    @Override
    public final void accept(DecodeInterface i) {
        i.receive(this.resultValues);
    }
}
