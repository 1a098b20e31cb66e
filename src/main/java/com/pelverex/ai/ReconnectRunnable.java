/*
 * Reports a reconnect problem, but only while DeviceScanCallback2 has not yet found the device.
 * Action 0 treats the message as a failed reconnect. Any other action treats it as a reconnect
 * error and acts only if the activity is still marked connecting, so an error arriving after
 * connecting ended is ignored. Both branches clear the connecting flag, dismiss the waiting dialog
 * and show the message in a toast, long for failures and short for errors.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class ReconnectRunnable implements Runnable {
    public final int action;
    public final DeviceScanCallback2 owner;
    public final String message;

    public ReconnectRunnable(DeviceScanCallback2 deviceScanCallback2, String str, int i) {
        this.action = i;
        this.owner = deviceScanCallback2;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                DeviceScanCallback2 deviceScanCallback2 = this.owner;
                // If the device was found in the meantime, the failure is out of date and nothing
                // happens.
                if (!deviceScanCallback2.deviceFound) {
                    deviceScanCallback2.activity.connecting = false;
                    deviceScanCallback2.activity.dismissWaitingDialog();
                    Toast.makeText(deviceScanCallback2.activity, "重连失败: " + this.message, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            default:
                DeviceScanCallback2 deviceScanCallback22 = this.owner;
                if (!deviceScanCallback22.deviceFound && deviceScanCallback22.activity.connecting) {
                    deviceScanCallback22.activity.connecting = false;
                    deviceScanCallback22.activity.dismissWaitingDialog();
                    Toast.makeText(deviceScanCallback22.activity, "重连错误: " + this.message, Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
        }
    }
}
