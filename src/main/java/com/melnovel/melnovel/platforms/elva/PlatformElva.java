/*
 * A platform registered under the sort name "Elva" whose every hook returns null, so it supplies
 * no service layout, BLE interface, decoder or check-sign object.
 */
package com.melnovel.melnovel.platforms.elva;

import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import ble.BleInterface;

public class PlatformElva extends Platforms {
    @Override
    public ServiceUdid getServiceUdid() {
        return null;
    }

    @Override
    public String sortName() {
        return "Elva";
    }

    @Override
    public BleInterface getBleInterface() {
        return null;
    }

    @Override
    public DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        return null;
    }

    @Override
    public CheckSign getCheckSign() {
        return null;
    }
}
