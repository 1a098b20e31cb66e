/*
 * Runnable that carries out one of two responses to a Bluetooth scan problem on
 * ConnectDeviceActivity, chosen by the action code.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.BleScanStatus;

import java.util.UUID;

public final class BluetoothStateTask implements Runnable {
    public final int action;
    public final ConnectDeviceActivity activity;
    public final BleScanStatus state;

    public BluetoothStateTask(ConnectDeviceActivity activity, BleScanStatus state, int action) {
        this.action = action;
        this.activity = activity;
        this.state = state;
    }

    @Override
    public final void run() {
        BleScanStatus state = this.state;
        ConnectDeviceActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // The flag is set before the settings screen opens, and the scan status is passed
                // along to the helper that opens it.
                activity.resumeRefresh = true;
                AppUtils.openSettingsFor(activity, state);
                return;
            default: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                // Any action other than 0 shows a message matching the status, Bluetooth off or
                // missing permission, and then closes the screen.
                Toast.makeText(activity, state == BleScanStatus.BLUETOOTH_OFF ? "蓝牙不可用，无法搜索设备" : "缺少蓝牙权限，无法搜索设备", Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
        }
    }
}
