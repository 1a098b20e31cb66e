/*
 * Applies one of two connection outcomes to the ConnectDeviceActivity reached through the owning
 * DeviceConnectCallback's context; that context must be this activity, or the casts fail. Type 0
 * handles a disconnect. Any other type handles a failed connection, resetting state and offering a
 * retry dialog.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.util.AppUtils;

public final class ConnectDeviceRunnable2 implements Runnable {
    public final int type;

    public final DeviceConnectCallback owner;

    public ConnectDeviceRunnable2(DeviceConnectCallback deviceConnectCallback, int i) {
        this.type = i;
        this.owner = deviceConnectCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) this.owner.activity;
                // While restorePending is set the disconnect is ignored entirely, lists included,
                // because the log marks BLE as dropped on purpose during pairing.
                if (connectDeviceActivity.restorePending) {
                    Log.d("ConnectDeviceActivity", "2b: 配对期间主动断开 BLE，忽略 onDisconnected");
                } else {
                    // Only a disconnect during reconnecting clears that flag, closes the loading
                    // dialog, resets massager state and tells the user. In every case outside
                    // pairing the device lists are refreshed.
                    if (connectDeviceActivity.reconnecting) {
                        connectDeviceActivity.reconnecting = false;
                        connectDeviceActivity.dismissLoadingDialog();
                        connectDeviceActivity.resetEyeMassagerState();
                        Toast.makeText(connectDeviceActivity, "连接已断开", Toast.LENGTH_SHORT).show();
                    }
                    connectDeviceActivity.refreshDeviceLists();
                }
                break;
            default:
                DeviceConnectCallback deviceConnectCallback = this.owner;
                ConnectDeviceActivity connectDeviceActivity2 = (ConnectDeviceActivity) deviceConnectCallback.activity;
                // Reconnect state, the loading dialog and the scan timeout are all cleared before
                // the failure dialog appears, so nothing stale remains behind it.
                connectDeviceActivity2.reconnecting = false;
                connectDeviceActivity2.dismissLoadingDialog();
                connectDeviceActivity2.cancelScanTimeout();
                connectDeviceActivity2.resetEyeMassagerState();
                ConnectDeviceActivity connectDeviceActivity3 = (ConnectDeviceActivity) deviceConnectCallback.activity;
                // Retry runs ConnectDeviceRunnable code 17; cancel has no action attached.
                AppUtils.showConfirmDialog(connectDeviceActivity3, "设备连接失败", "请确认设备已开机并靠近手机，然后重新搜索连接。", "重新搜索", new ConnectDeviceRunnable(connectDeviceActivity3, 17), "取消", null);
                break;
        }
    }
}
