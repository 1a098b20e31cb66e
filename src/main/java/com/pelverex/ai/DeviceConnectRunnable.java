/*
 * Runs on the main thread after a reconnect attempt started through DeviceScanCallback2 and works
 * on its DeviceActivity. It clears the connecting flag and closes the waiting dialog, then either
 * toasts success and opens the health detector (action 0) or toasts the failure.
 */
package com.pelverex.ai;

import android.widget.Toast;

/**
 * 设备重连结果在主线程的处理。
 * action = 0：重连成功 → "AI体检智诊仪已连接"，并打开检测
 * 其他：重连失败 → "重连失败，请确保设备已开启"
 */
public final class DeviceConnectRunnable implements Runnable {

    public final int action;
    public final DeviceScanCallback2 owner;

    public DeviceConnectRunnable(DeviceScanCallback2 owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public void run() {
        switch (action) {
            case 0: {
                DeviceActivity a = owner.activity;
                // Both branches reset connecting before anything else so another attempt can
                // start; only action 0 calls openHealthDetector.
                a.connecting = false;
                a.dismissWaitingDialog();
                android.widget.Toast.makeText(a, "AI体检智诊仪已连接", android.widget.Toast.LENGTH_SHORT).show();
                a.openHealthDetector();
                break;
            }
            default: {
                DeviceActivity a = owner.activity;
                a.connecting = false;
                a.dismissWaitingDialog();
                android.widget.Toast.makeText(a, "重连失败，请确保设备已开启", android.widget.Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
