/*
 * Reports connection problems on ConnectDeviceActivity, which is reached by casting the handler's
 * host field. Action 0 is a failed connect, and any other value is a disconnect.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.DeviceConnectHandler;

public final class ConnectFailureRunnable implements Runnable {
    public final int action;
    public final DeviceConnectHandler handler;

    public ConnectFailureRunnable(DeviceConnectHandler deviceConnectHandler, int i) {
        this.action = i;
        this.handler = deviceConnectHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // The cast requires the host to be a ConnectDeviceActivity; any other host type
                // throws ClassCastException.
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) this.handler.host;
                // A failed connect always resets reconnecting and closes the loading dialog.
                connectDeviceActivity.reconnecting = false;
                connectDeviceActivity.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity, "连接失败，请确认设备已开机并靠近手机后重试", Toast.LENGTH_LONG).show();
                return;
            default:
                ConnectDeviceActivity connectDeviceActivity2 = (ConnectDeviceActivity) this.handler.host;
                // On a disconnect, the loading dialog is closed only if a reconnect was in
                // progress. The Toast is shown in every case.
                if (connectDeviceActivity2.reconnecting) {
                    connectDeviceActivity2.reconnecting = false;
                    connectDeviceActivity2.dismissLoadingDialog();
                }
                Toast.makeText(connectDeviceActivity2, "AI体检智诊仪已断开", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
