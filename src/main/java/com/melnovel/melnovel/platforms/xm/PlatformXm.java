/*
 * Ties the xm protocol pieces into one Platforms singleton: the shared command list, one
 * ServiceXm, one CheckSignXm, the standard BLE interface, and a new DecodeCmdXm for each incoming
 * packet.
 */
package com.melnovel.melnovel.platforms.xm;

import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.BleInterface;

import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.List;

public class PlatformXm extends Platforms {
    public static final PlatformXm INSTANCE = new PlatformXm();
    public final List commands = CmdsXm.commands;
    public final ServiceXm service = new ServiceXm();
    public final CheckSignXm checkSign = new CheckSignXm();

    /**
     * The constructor is private, so INSTANCE is the only PlatformXm.
     */
    private PlatformXm() {}

    @Override
    public final BleInterface getBleInterface() {
        return BleInterface.STANDARD;
    }

    @Override
    public final CheckSign getCheckSign() {
        return this.checkSign;
    }

    /**
     * The device and characteristic are ignored and only the bytes reach the decoder; each call
     * gets its own instance, so decoders never share a cache.
     */
    @Override
    public final DecodeBase getDecodeCmd(BleDevice bleDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data) {
        return new DecodeCmdXm(data);
    }

    @Override
    public final ServiceUdid getServiceUdid() {
        return this.service;
    }

    @Override
    public final String sortName() {
        return "";
    }
}
