/*
 * Ties this device family into the platform layer through one eagerly built singleton. The
 * constructor makes sure a shared TaskDispatcher exists, then wires its recorder so outgoing bytes
 * go through sendData and replies reach DecodeYc.INSTANCE. PlatformYcBleInterface stores the
 * connected BleDevice that sendData writes to.
 */
package com.melnovel.melnovel.platforms.yucheng;

import app.dispatch.TaskDispatcher;

import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import data.DataHolder;
import device.data.RecorderHolder;

import app.ble2.DataSender;

import speak.AttrUtils;

import L4.ConnectTimeoutTask;

import cmd.CmdCallback;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import ble.BleInterface;

public class PlatformYc extends Platforms implements DataSender {

    /**
     * Built at class load, so Melnovel's context must be available the first time this class is
     * touched.
     */
    public static final PlatformYc instance = new PlatformYc();

    /**
     * Set by PlatformYcBleInterface on every connection change. sendData dereferences it, so it
     * must be non-null before any bytes go out.
     */
    public BleDevice device;

    public static void handleFlag(Boolean ignored) {
    }

    private PlatformYc(){
        Context context = Melnovel.getSingle().getContext();
        // first use: create the dispatcher and set up file logging
        if (TaskDispatcher.instance == null) {
            // Only the first construction creates the dispatcher, with 6; any later run reuses the
            // existing instance.
            TaskDispatcher.instance = new TaskDispatcher(6);
            kotlin.reflect.d_2.a = context.getApplicationContext();
            Context previousContext = AttrUtils.context;
            Log.i("LogToFileUtils", "init ...");
            File logFile;
            // Logging setup is skipped when AttrUtils already holds a context, an instance and an
            // existing log file. Otherwise it is set up, and a thread running ConnectTimeoutTask
            // with 5 is started.
            if (AttrUtils.context != null && AttrUtils.instance != null && (logFile = AttrUtils.logFile) != null && logFile.exists()) {
                Log.i("LogToFileUtils", "LogToFileUtils has been init ...");
            } else {
                AttrUtils.context = context;
                AttrUtils.instance = new AttrUtils();
                new Thread(new ConnectTimeoutTask(context, 5)).start();
            }
        }
        ((DataHolder) TaskDispatcher.requireInstance().target).recorder.sender = this;
        TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
        DecodeYc decodeYc = DecodeYc.INSTANCE;
        RecorderHolder recorder = ((DataHolder) dispatcher.target).recorder;
        recorder.responseRef = new WeakReference<>(decodeYc);
        RecorderHolder dataRecorder = ((DataHolder) TaskDispatcher.requireInstance().target).recorder;
        dataRecorder.dataRef = new WeakReference<>(decodeYc);
    }

    @Override
    public void sendData(UUID serviceId, UUID charId, byte[] data) {
        device.send(serviceId, charId, data, new CmdCallback(29));
    }

    @Override
    public String sortName() {
        return "Yc";
    }

    @Override
    public ServiceUdid getServiceUdid() {
        return new ServiceYc();
    }

    @Override
    public DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Decoding happens as a side effect on the shared DecodeYc, and this method always returns
        // null.
        DecodeYc.INSTANCE.onReceive(device, characteristic, value);
        return null;
    }

    @Override
    public CheckSign getCheckSign() {
        return CheckSign.DEFAULT;
    }

    @Override
    public BleInterface getBleInterface() {
        return new PlatformYcBleInterface(this);
    }
}
