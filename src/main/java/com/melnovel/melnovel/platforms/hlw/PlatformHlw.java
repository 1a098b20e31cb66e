/*
 * Describes the Hlw platform: which services to use, how incoming notification bytes are routed,
 * and the start and stop commands. Both commands pick their path by the requested time: up to 180
 * seconds is a short static measurement driven through DecodeHlw's BleResultHandler, and anything
 * longer is a dynamic recording driven through its BleCommandHandler and an EcgSyncHandler. Each
 * command observer is registered on the shared EventHub dispatcher, and incoming bytes reach those
 * observers only through getDecodeCmd, which posts them to the dispatcher's handler. All state
 * lives in the shared DecodeHlw instance.
 */
package com.melnovel.melnovel.platforms.hlw;

import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import sync.SyncMetrics;

import ble.BleCommandHandler;
import measure.BleResultHandler;

import app.dispatch.TaskRunner;
import app.protocol.MessageBean;

import ecg.BleDataDispatcher;
import ecg.DynamicEcgObserver;
import ecg.EcgSyncHandler;
import ecg.StaticEcgObserver;

import event.EventHub;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ble.BleInterface;
import actions.CmdSender;

public class PlatformHlw extends Platforms {
    /**
     * Eager singleton; building it also loads DecodeHlw, whose instance needs the Melnovel context.
     */
    public static final PlatformHlw instance = new PlatformHlw();
    public final DecodeHlw decoder;

    /**
     * Fixed-size list of the start and stop commands, each bound to a UUID and a CmdType.
     */
    public final List<Cmd> commands;

    private PlatformHlw() {
        super();
        // The start command. A time of 0 is ignored, 1 to 180 seconds starts a static measurement,
        // and longer times start a dynamic recording.
        commands = Arrays.asList(new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量", new CmdSender() {

            @Override
            public final void send(Device parameter, ParmsModel model) {
                BleDevice bleDevice = (BleDevice) parameter;
                int time = model.time;
                DecodeHlw decodeHlw = PlatformHlw.this.decoder;

                // start only when no measurement is running and a duration was given
                if (decodeHlw.measureState != 0 || time == 0) {
                    return;
                }
                if (time <= 180) {
                    byte[] payload;
                    // The duration is kept in a static field and read back below for both the
                    // observer's channelCount and the command payload, so it must be set before
                    // the observer is built.
                    BleResultHandler.duration = time;
                    BleResultHandler handler = decodeHlw.resultHandler;
                    Log.i("tag_ble", "StaticEcgBiz >> 开始测量 dataManager: " + handler.staticObserver);
                    StaticEcgObserver staticEcgObserver = handler.staticObserver;
                    // Removes the observer left by an earlier short measurement before adding a
                    // new one, so only one static observer receives dispatcher bytes at a time.
                    if (staticEcgObserver != null) {
                        BleDataDispatcher dispatcher = EventHub.getDispatcher();
                        dispatcher.notifier.deleteObserver(staticEcgObserver);
                        handler.staticObserver = null;
                    }
                    int duration1 = BleResultHandler.duration;
                    StaticEcgObserver staticEcgObserver1 = new StaticEcgObserver();
                    staticEcgObserver1.channelCount = duration1;
                    staticEcgObserver1.listener = handler;
                    BleDataDispatcher dispatcher = EventHub.getDispatcher();
                    dispatcher.notifier.addObserver(staticEcgObserver1);
                    handler.staticObserver = staticEcgObserver1;
                    int intValue = BleResultHandler.duration;
                    // Current Unix time in seconds as four little-endian bytes, e.g. 0x01020304 is
                    // sent as 04 03 02 01.
                    ByteBuffer put = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000));
                    byte[] byteArray = put.array();
                    // Short measurement frame: type 33, the duration in seconds, the timestamp and
                    // a final byte 0.
                    payload = new MessageBean((byte) 33, intValue, byteArray, (byte) 0).toByteArray();
                    bleDevice.send(payload, false);
                }
                else {
                    int mode;
                    MessageBean messageBean;
                    byte[] payload;

                    // a day or longer uses mode 5, shorter durations mode 6
                    if (time >= 86400) {
                        BleCommandHandler.mode = 5;
                    } else {
                        BleCommandHandler.mode = 6;
                    }

                    // Calling getCommandHandler here creates the handler and its dynamic observer
                    // if none exists yet; getDecodeCmd may already have built them with an earlier
                    // mode, so the mode set above is passed to the observer as building maps it
                    // (only 2 and 5 pass on, anything else gives 2).
                    DynamicEcgObserver dynamicEcgObserver = decodeHlw.getCommandHandler().observer;
                    dynamicEcgObserver.mode = BleCommandHandler.mode == 5 ? 5 : 2;
                    Log.i("tag_ble", "DynamicEcgBiz >> 开始测量 mData24Manager: " + dynamicEcgObserver);
                    SyncMetrics.record(0, 0);

                    mode = BleCommandHandler.mode;
                    if (mode == 2) {

                        ByteBuffer put = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000));
                        byte[] byteArray = put.array();
                        messageBean = new MessageBean((byte) 33, 0, byteArray, (byte) 2);
                        payload = messageBean.toByteArray();

                    } else if (mode == 5) {
                        ByteBuffer put = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000));
                        byte[] byteArray = put.array();
                        messageBean = new MessageBean((byte) 33, 0, byteArray, (byte) 5);
                        payload = messageBean.toByteArray();

                    } else {
                        ByteBuffer put = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000));
                        byte[] byteArray = put.array();
                        messageBean = new MessageBean((byte) 33, 0, byteArray, (byte) 2);
                        payload = messageBean.toByteArray();
                    }
                    bleDevice.send(payload, false);
                }
                // Cleared after either path so the decoder publishes again after an earlier
                // short-measurement stop.
                PlatformHlw.this.decoder.stopped = false;
            }
        }), new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.result, "终止测量", new CmdSender() {

            @Override
            public final void send(Device parameter, ParmsModel model) {
                int time = model.time;
                if (time == 0) {
                    return;
                }

                if (time <= 180) {
                    BleDevice bleDevice = (BleDevice) parameter;

                    Log.i("tag_ble", "StaticEcgBiz >> 停止测量 dataManager: " + PlatformHlw.this.decoder.resultHandler.staticObserver);

                    byte[] payload;
                    int intValue = 0;
                    // Short stop frame: type 33, duration 0, the current timestamp and the final
                    // byte 0x63; the decoder is then muted through stopped.
                    byte byteValue = (byte) 0x63;
                    ByteBuffer put = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000));
                    byte[] byteArray = put.array();

                    payload = new MessageBean((byte) 33, intValue, byteArray, byteValue).toByteArray();
                    bleDevice.send(payload, false);
                    PlatformHlw.this.decoder.stopped = true;
                } else {
                    // For a long recording this begins history retrieval instead of sending a stop
                    // frame: any earlier sync handler is unregistered, and a new one bound to the
                    // device serial is registered and run on its own thread.
                    DecodeHlw decodeHlw = PlatformHlw.this.decoder;
                    BleCommandHandler commandHandler = decodeHlw.getCommandHandler();
                    EcgSyncHandler syncHandler = commandHandler.syncHandler;

                    if (syncHandler != null) {
                        EventHub.getDispatcher().notifier.deleteObserver(syncHandler);
                        commandHandler.syncHandler = null;
                    }
                    Log.i("tag_ble", "DynamicEcgBiz >> 开始接收历史数据 ");

                    EcgSyncHandler newSyncHandler = new EcgSyncHandler();
                    newSyncHandler.hasData = false;
                    newSyncHandler.enabled = false;
                    newSyncHandler.sn = commandHandler.deviceSn;
                    newSyncHandler.bleHandler = commandHandler;

                    BleDataDispatcher dispatcher = EventHub.getDispatcher();
                    dispatcher.notifier.addObserver(newSyncHandler);

                    new Thread(new TaskRunner(newSyncHandler, 12)).start();
                    // Stored so a later stop, or onDone when a ".z" file arrives, can unregister
                    // it.
                    commandHandler.syncHandler = newSyncHandler;
                }

            }
        }));
        // Assigned after the command list is built; the anonymous senders read decoder only when
        // they run, so it is set by then.
        decoder = DecodeHlw.instance;
    }

    @Override
    public final ServiceUdid getServiceUdid() {
        return ServiceHlw.instance;
    }

    @Override
    public final BleInterface getBleInterface() {
        return BleInterface.DEFAULT;
    }

    @Override
    public final CheckSign getCheckSign() {
        return CheckSign.DEFAULT;
    }

    @Override
    public final DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic obj, byte[] b) {

        ByteTool.bytesToHex(b);
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
        DecodeHlw decodeHlw = this.decoder;
        decodeHlw.device = device;
        decodeHlw.cache = b;
        BleCommandHandler getCommandHandler = decodeHlw.getCommandHandler();

        BleDataDispatcher dispatcher = EventHub.getDispatcher();
        if (dispatcher != null && b != null && b.length != 0 && decodeHlw.resultHandler == null) {
            Handler handler = dispatcher.handler;
            if (handler != null) {
                dispatcher.handler.obtainMessage(0, b).sendToTarget();
            }
        }
        BleResultHandler resultHandler = decodeHlw.resultHandler;
        // resultHandler is a final field always set by the DecodeHlw constructor, so this block
        // is the one that posts the array.
        if (resultHandler != null) {

            BleDataDispatcher dispatcher2 = EventHub.getDispatcher();
            if (dispatcher2 != null && b != null && b.length != 0) {
                Handler handler = dispatcher2.handler;
                if (handler != null) {
                    dispatcher2.handler.obtainMessage(0, b).sendToTarget();
                }
            }
        }
        return null;
    }

    @Override
    public final String sortName() {
        return "Hlw";
    }
}
