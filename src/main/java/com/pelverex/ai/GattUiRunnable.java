/*
 * UI task of the blood pressure screen's GATT callback. Kind 11: the link to the meter failed or
 * dropped (the callback has already closed that gatt); unless the screen closed it itself or has
 * moved on to a newer connection, it is handled as a connection error.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothGatt;

import app.ble.BleGattCallback;

public final class GattUiRunnable implements Runnable {
    public final BleGattCallback callback;
    public final int kind;
    public final BluetoothGatt gatt;

    public GattUiRunnable(BleGattCallback callback, int kind, BluetoothGatt gatt) {
        this.callback = callback;
        this.kind = kind;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        BloodPressureActivity activity = (BloodPressureActivity) this.callback.owner;
        if (activity.gattClosing || activity.gatt != this.gatt) {
            return;
        }
        activity.handleConnectionError("设备连接已断开", true);
    }
}
