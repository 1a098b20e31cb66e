/*
 * Finds a GATT characteristic that accepts writes, keeps it here and in the App singleton, and
 * sends four-byte frames through the BleConnectionManager. selectWriteCharacteristic must succeed
 * before sendCommand or sendDefaultCommand, because sending throws a RuntimeException while
 * writeCharacteristic is null. A characteristic stored by an earlier selection is the fallback
 * when the given services offer none.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;

public final class EyeMassagerCommander {
    public BluetoothGattCharacteristic writeCharacteristic;

    public final BleConnectionManager connectionManager;

    public EyeMassagerCommander(BleConnectionManager ble) {
        connectionManager = ble;
    }

    /**
     * Takes the first characteristic, in list order, whose properties include WRITE or
     * WRITE_NO_RESPONSE. An empty list, or one with no writable characteristic, falls back to the
     * stored global one, so false is returned only when that is also null.
     */
    public boolean selectWriteCharacteristic(List<BluetoothGattService> services) {
        BluetoothGattCharacteristic found = null;
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int props = c.getProperties();
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    found = c;
                    break;
                }
            }
            // Stops the outer loop too, so the earliest match wins.
            if (found != null) break;
        }

        if (found != null) {
            writeCharacteristic = found;
            App.getInstance().setWriteCharacteristic(writeCharacteristic);
            Log.d("EyeMassagerManager", "使用当前服务可写特征: " + writeCharacteristic.getUuid());
            return true;
        }
        // No writable characteristic in these services: fall back to the globally stored one
        BluetoothGattCharacteristic globalCharacteristic = App.getInstance().getWriteCharacteristic();
        if (globalCharacteristic != null) {
            writeCharacteristic = globalCharacteristic;
            Log.d("EyeMassagerManager", "回退使用全局 writeCharacteristic: " + writeCharacteristic.getUuid());
            return true;
        } else {
            Log.e("EyeMassagerManager", "没有找到可写特征");
            return false;
        }
    }

    /**
     * Sends the frame AA 04 01 FF.
     */
    public void sendDefaultCommand() {
        int power = 0X04;
        int mode = 0X01;

        sendCommand(power, mode);
    }

    public void sendCommand(int power, int mode) {
        if (connectionManager == null) {
            throw new RuntimeException("BLEConnectionManager 为空");
        }

        if (writeCharacteristic == null) {
            throw new RuntimeException("writeCharacteristic 为空");
        }

        // The frame is header 0xAA, power, mode, then trailer 0xFF. The byte casts keep only the
        // low eight bits, so power 0x104 is sent as 04.
        byte[] command = new byte[]{(byte) 0xAA, (byte) power, (byte) mode, (byte) 0xFF};
        Log.d("EyeMassagerManager", String.format("发送命令: %02X %02X %02X %02X",
                command[0] & 0xff, command[1] & 0xff, command[2] & 0xff, command[3] & 0xff));
        connectionManager.writeCharacteristic(writeCharacteristic, command);
    }
}
