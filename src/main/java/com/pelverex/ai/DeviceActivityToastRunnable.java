/*
 * Reports connection problems on DeviceActivity, reached by casting the handler's host field.
 * Action 0 is a failed connect, and any other value is a disconnect.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.DeviceConnectHandler;

public final class DeviceActivityToastRunnable implements Runnable {
    public final int action;
    public final DeviceConnectHandler handler;

    public DeviceActivityToastRunnable(DeviceConnectHandler deviceConnectHandler, int i) {
        this.action = i;
        this.handler = deviceConnectHandler;
    }

    @Override
    public final void run() {
        DeviceActivity deviceActivity = (DeviceActivity) this.handler.host;
        switch (this.action) {
            case 0:
                // A failed connect always clears connecting and closes the waiting dialog.
                deviceActivity.connecting = false;
                deviceActivity.dismissWaitingDialog();
                Toast.makeText(deviceActivity, "连接失败，请确认设备已开机并靠近手机后重试", Toast.LENGTH_LONG).show();
                return;
            default:
                // On a disconnect, the waiting dialog is closed only if a connect was in progress.
                if (deviceActivity.connecting) {
                    deviceActivity.connecting = false;
                    deviceActivity.dismissWaitingDialog();
                }
                Toast.makeText(deviceActivity, "AI体检智诊仪已断开", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
