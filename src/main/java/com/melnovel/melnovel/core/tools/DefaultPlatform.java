package com.melnovel.melnovel.core.tools;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.protocols.ble.BleDevice;

/**
 * Abstract platform base that supplies defaults: an empty service UUID list, the BLE interface c0,
 * a null decoder for every characteristic, and CheckSign.DEFAULT.
 */
public abstract class DefaultPlatform extends Platforms {

    @Override
    public base.ServiceUdid getServiceUdid() {
        return new EmptyServiceUuidProvider();
    }

    /**
     * This getter and getCheckSign are final, so subclasses can replace only the service UUID
     * provider and the decoder.
     */
    @Override
    public final ble.BleInterface getBleInterface() {
        return ble.BleInterface.c0;
    }

    @Override
    public base.DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] data) {
        return null;
    }

    @Override
    public final base.CheckSign getCheckSign() {
        return base.CheckSign.DEFAULT;
    }

}
