/*
 * Timed steps and UI-thread steps of DeviceActivity's connection flow, each selected by the action
 * code given at construction, working directly on the activity's fields. Codes 0, 2 and 4 end a
 * connect or reconnect attempt: they clear connecting, dismiss the waiting dialog and show a long
 * toast. Code 3 handles a control-channel scan timeout and allows one retry. The first timeout
 * shuts down the BLE manager and schedules code 5 two seconds later, which restarts the classic
 * connect; the second timeout gives up. Code 6 clears bleRestoring.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;

import java.util.UUID;

public final class DeviceTimeoutRunnable implements Runnable {

    /**
     * Selects the branch in run. Any value outside 0 to 6 calls startClassicConnect.
     */
    public final int action;

    public final DeviceActivity activity;

    public DeviceTimeoutRunnable(DeviceActivity deviceActivity, int i) {
        this.action = i;
        this.activity = deviceActivity;
    }

    @Override
    public final void run() {
        DeviceActivity deviceActivity = this.activity;
        switch (this.action) {
            case 0:
                deviceActivity.connecting = false;
                deviceActivity.dismissWaitingDialog();
                Toast.makeText(deviceActivity, "重连超时，请确保设备已开启并在附近", Toast.LENGTH_LONG).show();
                break;
            case 1:
                UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                // Re-posts the timeout as action 3 so that its handling runs on the UI thread.
                deviceActivity.runOnUiThread(new DeviceTimeoutRunnable(deviceActivity, 3));
                break;
            case 2:
                deviceActivity.connecting = false;
                deviceActivity.dismissWaitingDialog();
                Toast.makeText(deviceActivity, "重连超时，请确保设备已开启并在附近", Toast.LENGTH_LONG).show();
                break;
            case 3:
                // If the attempt has already ended or the target was cleared, this timeout does
                // nothing.
                if (deviceActivity.connecting && deviceActivity.targetDevice != null) {
                    deviceActivity.stopClassicConnect();
                    // reconnectHandled records that the single retry has been used. It is false on the
                    // first timeout and true on the second, and it is reset to false when giving
                    // up so the next attempt gets its own retry.
                    if (!deviceActivity.reconnectHandled) {
                        Log.d("DeviceActivity", "护眼仪控制通道扫描超时，断开旧GATT后重试一次");
                        deviceActivity.reconnectHandled = true;
                        BleConnectionManager bleConnectionManager = App.getInstance().getBleConnectionManager();
                        if (bleConnectionManager != null) {
                            // The shared BLE manager is shut down and released before the retry.
                            // The null check covers an App that has no manager.
                            bleConnectionManager.shutdown();
                            bleConnectionManager.release();
                        }
                        // Action 5 runs after a 2000 ms delay and checks connecting and
                        // targetDevice again, because either may change during the wait.
                        deviceActivity.mainHandler.postDelayed(new DeviceTimeoutRunnable(deviceActivity, 5), 2000L);
                    } else {
                        Log.d("DeviceActivity", "护眼仪控制通道重试扫描仍超时，放弃连接");
                        deviceActivity.connecting = false;
                        deviceActivity.reconnectHandled = false;
                        deviceActivity.dismissWaitingDialog();
                        // Clearing targetDevice turns any action 3 or 5 still pending into a
                        // no-op.
                        deviceActivity.targetDevice = null;
                        Toast.makeText(deviceActivity, "未搜索到护眼仪控制通道，请先点亮设备后重试", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 4:
                deviceActivity.connecting = false;
                deviceActivity.dismissWaitingDialog();
                Toast.makeText(deviceActivity, "连接超时，请确保设备已开启并在附近", Toast.LENGTH_LONG).show();
                break;
            case 5:
                if (deviceActivity.connecting && deviceActivity.targetDevice != null) {
                    deviceActivity.startClassicConnect();
                }
                break;
            case 6:
                deviceActivity.bleRestoring = false;
                break;
            default:
                UUID serviceUuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                deviceActivity.startClassicConnect();
                break;
        }
    }
}
