/*
 * Singleton that ties together the Tmd command list, BLE service layout, checksum signer and
 * decoder. getDecodeCmd reuses one shared decoder, pointing it at the device and bytes of each
 * incoming frame before returning it. Calls must therefore not overlap, and a returned decoder
 * reflects only the latest frame.
 */
package com.melnovel.melnovel.platforms.tmd;

import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.List;

import ble.BleInterface;

public class PlatformTmd extends Platforms {

    /**
     * 单例
     */
    public static final PlatformTmd instance = new PlatformTmd();

    public final List<Cmd> commands;
    public final ServiceTmd service;
    public final CheckSignTMD checkSign;
    /**
     * decode
     */
    public final DecodeTmd decoder;

    /**
     * 构造方法
     */
    private PlatformTmd() {
        super();
        this.commands = CmdsTmd.commands;
        this.service = new ServiceTmd();
        this.checkSign = new CheckSignTMD();
        this.decoder = new DecodeTmd();
    }

    @Override
    public final BleInterface getBleInterface() {
        return BleInterface.c0;
    }

    @Override
    public final String sortName() {
        return "Tmd";
    }

    @Override
    public final ServiceUdid getServiceUdid() {
        return this.service;
    }

    @Override
    public final CheckSign getCheckSign() {
        return this.checkSign;
    }

    @Override
    public final DecodeBase getDecodeCmd(BleDevice bleDevice, BluetoothGattCharacteristic pt, byte[] cache) {
        // pt is ignored, so every characteristic gets the same decoder instance with its device
        // and payload overwritten.
        this.decoder.device = bleDevice;
        this.decoder.cache = cache;
        return this.decoder;
    }

}
