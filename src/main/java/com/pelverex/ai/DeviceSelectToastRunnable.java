/*
 * Shows one of two toasts over DeviceSelectActivity: action 0 reports a failed connection, and any
 * other value reports that the device disconnected. The handler's host field is cast to
 * DeviceSelectActivity, so it must hold one.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.DeviceConnectHandler;

public final class DeviceSelectToastRunnable implements Runnable {
    public final int action;
    public final DeviceConnectHandler host;

    public DeviceSelectToastRunnable(DeviceConnectHandler deviceConnectHandler, int i) {
        this.action = i;
        this.host = deviceConnectHandler;
    }

    @Override
    public final void run() {
        int i = this.action;
        DeviceConnectHandler deviceConnectHandler = this.host;
        switch (i) {
            case 0:
                Toast.makeText((DeviceSelectActivity) deviceConnectHandler.host, "连接失败，请确认设备已开机并靠近手机后重试", Toast.LENGTH_LONG).show();
                return;
            default:
                Toast.makeText((DeviceSelectActivity) deviceConnectHandler.host, "AI体检智诊仪已断开", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
