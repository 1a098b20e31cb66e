/*
 * Applies a Bluetooth GATT event to the blood pressure screen, reached through the callback's
 * owner field, with the mode choosing the event. Mode 0 marks the device connected; modes 1 to 3
 * and any other value report a connection error.
 */
package com.pelverex.ai;

import app.ble.BleGattCallback;

public final class BloodPressureRunnable implements Runnable {
    public final int mode;
    public final BleGattCallback callback;

    public BloodPressureRunnable(final BleGattCallback callback, final int n) {
        this.mode = n;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                final BleGattCallback gattCallback = this.callback;
                final BloodPressureActivity bloodPressureActivity = (BloodPressureActivity) gattCallback.owner;
                // The default branch builds its message from pendingCommand, the command whose
                // send failed. Every error branch passes true as the second argument to
                // handleConnectionError.
                bloodPressureActivity.handleConnectionError(bloodPressureActivity.pendingCommand + "发送失败", true);
                return;
            }
            case 3: {
                final BleGattCallback gattCallback = this.callback;
                gattCallback.getClass();
                ((BloodPressureActivity) gattCallback.owner).handleConnectionError("未找到 FFF6 特征值", true);
                return;
            }
            case 2: {
                final BleGattCallback gattCallback = this.callback;
                gattCallback.getClass();
                ((BloodPressureActivity) gattCallback.owner).handleConnectionError("未找到血压计服务", true);
                return;
            }
            case 1: {
                final BleGattCallback gattCallback = this.callback;
                gattCallback.getClass();
                ((BloodPressureActivity) gattCallback.owner).handleConnectionError("服务发现失败", true);
                return;
            }
            case 0: {
                final BleGattCallback gattCallback = this.callback;
                final BloodPressureActivity bloodPressureActivity = (BloodPressureActivity) gattCallback.owner;
                // Connected: connectState becomes 3, the status says service discovery is under
                // way, and the gauge moves to 0.33, about a third of its range.
                bloodPressureActivity.connectState = 3;
                bloodPressureActivity.setStatus("设备已连接，正在发现服务...");
                bloodPressureActivity.stateLabel.setText((CharSequence) "已连接");
                bloodPressureActivity.gaugeView.setProgress(0.33f);
                return;
            }
        }
    }
}
