/*
 * Reports the result of a device reconnect to DeviceActivity. Kind 0 shows a success toast and
 * opens the health detector, and any other kind shows a failure toast. Both paths clear connecting
 * and dismiss the waiting dialog first.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class DeviceReconnectRunnable implements Runnable {
    public final int kind;
    public final DeviceScanCallback2 callback;

    public DeviceReconnectRunnable(DeviceScanCallback2 deviceScanCallback2, int kind) {
        this.kind = kind;
        this.callback = deviceScanCallback2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DeviceActivity deviceActivity = this.callback.activity;
                // Cleared before openHealthDetector runs, so the activity is no longer marked as
                // connecting when the next screen is opened.
                deviceActivity.connecting = false;
                deviceActivity.dismissWaitingDialog();
                Toast.makeText(deviceActivity, "AI体检智诊仪已连接", Toast.LENGTH_SHORT).show();
                deviceActivity.openHealthDetector();
                return;
            default:
                DeviceActivity deviceActivity2 = this.callback.activity;
                deviceActivity2.connecting = false;
                deviceActivity2.dismissWaitingDialog();
                Toast.makeText(deviceActivity2, "重连失败，请确保设备已开启", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
