/*
 * Models a device reached over a serial link. A command UUID is looked up among a Check's commands
 * and is either handed to that command's custom action or turned into bytes by the platform's
 * check-sign step. Those bytes are then written through the shared BleSerialReader instance.
 * ioTest runs the base device test and then asks that reader to connect.
 */
package com.melnovel.melnovel.protocols.serial;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.ProtocolType;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.CoreConfig;

import java.util.Optional;
import java.util.UUID;

import serial.BleSerialReader;

public class SerialDevice extends Device {
    public String model = "";
    public SerialDevice(String model){
        this.model = model;
        this.protocolType = ProtocolType.serial;

    }

    /**
     * Matches when the command's id and the given UUID have the same string form; a null id or a
     * null UUID throws NullPointerException.
     */
    public static boolean alpha(UUID uuid, Cmd t){
        return  t.id.toString().equals(uuid.toString());
    }

    /// 发送指令
    /// <param name="cmd">指令id</param>
    @Override
    public  void send(Check check, UUID cmd,  ParmsModel model) {
        // Only the first command with a matching id is used, so with duplicate ids the later ones
        // are never sent.
        Optional<Cmd> cmdT = check.getCmds().stream().filter(x -> alpha(cmd, x)).findFirst();
        Cmd t = cmdT.orElse(null);
        // An unknown command id ends the call quietly: nothing is sent and nothing is thrown.
        if (t == null) {
            int logLevel = CoreConfig.alpha;
            boolean logOpen = Melnovel.getSingle().logConfig.open;
            return;
        }
        // 开始发送数据
        if (t.customAction != null) {
            // The custom action takes over the whole send and receives this device and the params,
            // so the command's unsign bytes are not used on this path.
            t.customAction.send(this, model);
        } else {
            // The command's unsign bytes pass through the platform's check-sign step, and its
            // result is the buffer that gets written.
            byte[] buffer = this.getPlatform().getCheckSign().sign(t.unsign);
            // 发送 buffer
            BleSerialReader.INSTANCE.send(buffer);
        }
    }

    /// 发送数据
    /// <param name="buffer">发送的指令集</param>
    @Override
    public void  send(byte[] buffer, boolean checkSign) {
        // 发送 buffer
        BleSerialReader.INSTANCE.send(buffer);
    }

    /**
     * Always reports "M10", whatever model string was passed to the constructor.
     */
    @Override
    public String getModel() {
        return "M10";
    }

    @Override
    public void  ioTest() {
        // The base device test runs first, before the shared serial reader is asked to connect.
        super.ioTest();
        BleSerialReader.INSTANCE.connect();
    }

}
