/*
 * Talks to a humidifier over BLE GATT through a BleConnectionManager. initCharacteristics must
 * first find the write and notify characteristics in the service. After that, writeCommand frames
 * and checksums commands and handleResponse parses notified frames. A status reply is decoded into
 * power, UV, cleaning, water-level, humidity, gear and timer values, logged, and forwarded to the
 * listener's BucketActivity on the UI thread. The two characteristic fields are shared state that
 * initCharacteristics sets and every later write reads.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DeviceEventDispatcher;

import java.util.List;
import java.util.UUID;

import tasks.DeviceStatusTask;

public final class HumidifierGattHandler {
    public static final UUID NOTIFY_UUID;
    public static final UUID SERVICE_UUID;
    public static final UUID WRITE_UUID;
    public final BleConnectionManager connection;
    /**
     * Optional; when null, a parsed status is only logged.
     */
    public DeviceEventDispatcher listener;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;

    static {
        UUID fromString = UUID.fromString("01000100-0000-2000-8000-009078563412");
        SERVICE_UUID = fromString;
        UUID.fromString("02000200-0000-2000-8000-009078563412");
        UUID fromString2 = UUID.fromString("03000300-0000-2000-8000-009078563412");
        WRITE_UUID = fromString2;
        UUID fromString3 = UUID.fromString("04000400-0000-2000-8000-009078563412");
        NOTIFY_UUID = fromString3;
    }

    public HumidifierGattHandler(BleConnectionManager bleConnectionManager) {
        this.connection = bleConnectionManager;
    }

    public final void requestStatus() {
        // Command 3 with a one-byte zero payload becomes the nine-byte frame A5 05 00 03 01 00 00
        // followed by two checksum bytes.
        writeCommand((byte) 3, new byte[]{0});
    }

    public final void handleResponse(byte[] data) {
        // A frame is dropped if it is shorter than eight bytes, if its first byte differs from the
        // prefix writeCommand writes, if its type is not 2 (requests are written with 1), or if
        // its command is not 3.
        if (data == null || data.length < 8) {
            Log.e("HumidifierDeviceManager", "响应数据长度不足");
            return;
        }
        if (data[0] != -91) {
            Log.e("HumidifierDeviceManager", "无效的命令前缀");
            return;
        }
        int type = data[4] & 255;
        if (type != 2) {
            Log.e("HumidifierDeviceManager", "非响应类型命令");
            return;
        }
        int command = data[3] & 255;
        if (command != 3) {
            return;
        }
        // A status reply must have at least twelve bytes, even though only indices 7 to 10 are
        // read.
        if (data.length < 12) {
            Log.e("HumidifierDeviceManager", "状态响应数据长度不足");
            return;
        }
        // Status flags are packed into byte 7
        int power = (data[7] & 128) != 0 ? 1 : 0;
        // For example, a flag byte of 0xA1 gives power 1, UV lamp 1, cleaning 0, low water 0 and
        // high water 1.
        int uvLamp = (data[7] & 32) != 0 ? 1 : 0;
        int cleaning = (data[7] & 8) != 0 ? 1 : 0;
        int lowWater = (data[7] & 2) != 0 ? 1 : 0;
        int highWater = (data[7] & 1) != 0 ? 1 : 0;
        // Masking with 255 reads bytes 8 to 10 as unsigned, so a value such as 0xC8 becomes 200
        // instead of -56.
        int humidity = data[8] & 255;
        int level = data[9] & 255;
        int timer = data[10] & 255;
        StringBuilder message = androidx.recyclerview.widget.TextHelpers.f(power, uvLamp, "设备状态更新 - 电源: ", ", UV灯: ", ", 清洁状态: ");
        androidx.recyclerview.widget.TextHelpers.h(cleaning, lowWater, ", 低水位: ", ", 高水位: ", message);
        androidx.recyclerview.widget.TextHelpers.h(highWater, humidity, ", 湿度: ", ", 档位: ", message);
        Log.d("HumidifierDeviceManager", message.append(level).append(", 定时: ").append(timer).toString());
        DeviceEventDispatcher deviceEventDispatcher = this.listener;
        if (deviceEventDispatcher != null) {
            // The listener's activity is cast to BucketActivity. onStatusResponse runs on the
            // calling thread, while the UI update is posted with the arguments in the order power,
            // level, uvLamp, timer, humidity.
            BucketActivity activity = (BucketActivity) deviceEventDispatcher.owner;
            activity.cancelPendingTimeout();
            activity.runOnUiThread(new DeviceStatusTask(deviceEventDispatcher, power, level, uvLamp, timer, humidity, 2));
        }
    }

    public final boolean initCharacteristics(List<BluetoothGattService> list) {
        for (BluetoothGattService bluetoothGattService : list) {
            // Notifications are enabled as soon as the notify characteristic is seen, before the
            // write one is confirmed. Success is returned for the first matching service that has
            // supplied both.
            if (bluetoothGattService.getUuid().equals(SERVICE_UUID)) {
                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                    UUID uuid = bluetoothGattCharacteristic.getUuid();
                    if (uuid.equals(WRITE_UUID)) {
                        this.writeCharacteristic = bluetoothGattCharacteristic;
                        Log.d("HumidifierDeviceManager", "找到写入特征值");
                    } else if (uuid.equals(NOTIFY_UUID)) {
                        this.notifyCharacteristic = bluetoothGattCharacteristic;
                        Log.d("HumidifierDeviceManager", "找到通知特征值");
                        this.connection.enableNotification(bluetoothGattCharacteristic);
                    }
                }
                if (this.writeCharacteristic != null && this.notifyCharacteristic != null) {
                    Log.d("HumidifierDeviceManager", "加湿器设备初始化成功");
                    return true;
                }
            }
        }
        // Reached when no matching service supplied both characteristics; any characteristic
        // already found stays assigned.
        Log.e("HumidifierDeviceManager", "加湿器设备初始化失败");
        return false;
    }

    public final void writeCommand(byte b, byte[] bArr) {
        // Commands sent before initCharacteristics has found the write characteristic are logged
        // and dropped.
        if (this.writeCharacteristic == null) {
            Log.e("HumidifierDeviceManager", "写入特征值未初始化");
            return;
        }
        // Frame: prefix, length, 0, command, request type, 0, payload, 16-bit checksum
        byte[] bArr2 = new byte[bArr.length + 8];
        bArr2[0] = -91;
        // The length byte counts the payload plus four; for example, a one-byte payload gives 5.
        bArr2[1] = (byte) (bArr.length + 4);
        bArr2[2] = 0;
        bArr2[3] = b;
        bArr2[4] = 1;
        bArr2[5] = 0;
        if (bArr.length > 0) {
            System.arraycopy(bArr, 0, bArr2, 6, bArr.length);
        }
        // The checksum covers the first payload+6 bytes, which is everything except the two
        // checksum bytes, and is stored high byte first.
        byte[] bArr3 = new byte[bArr.length + 6];
        System.arraycopy(bArr2, 0, bArr3, 0, bArr3.length);
        short h = HexUtil.calculateChecksum(bArr3);
        bArr2[bArr.length + 6] = (byte) ((h >> 8) & 255);
        bArr2[bArr.length + 7] = (byte) (h & 255);
        this.connection.writeCharacteristic(this.writeCharacteristic, bArr2);
    }
}
