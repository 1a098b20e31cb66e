/*
 * A Runnable that ConnectDeviceActivity uses to check the outcome of a reconnect attempt. If the
 * activity is still reconnecting and the UrineAnalyzerManager reports no connection, it posts a
 * DeviceConnectedTask to the UI thread. The id of that task depends on taskId.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.UrineAnalyzerManager;

public final class ConnectDeviceTask implements Runnable {
    public final int taskId;
    public final ConnectDeviceActivity activity;
    public final UrineAnalyzerManager device;

    public ConnectDeviceTask(ConnectDeviceActivity activity, UrineAnalyzerManager device, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                UrineAnalyzerManager device = this.device;
                ConnectDeviceActivity activity = this.activity;
                // Both conditions must hold. If the device connected in the meantime or
                // reconnecting was cleared, the task does nothing.
                if (activity.reconnecting && !device.isConnected()) {
                    // runOnUiThread makes ConnectDeviceRunnable run on the main thread, whichever
                    // thread this task itself runs on.
                    activity.runOnUiThread(new ConnectDeviceRunnable(activity, 8));
                    return;
                }
                return;
            case 1:
                UrineAnalyzerManager device2 = this.device;
                ConnectDeviceActivity activity2 = this.activity;
                if (activity2.reconnecting && !device2.isConnected()) {
                    activity2.runOnUiThread(new ConnectDeviceRunnable(activity2, 10));
                    return;
                }
                return;
            default:
                UrineAnalyzerManager device3 = this.device;
                ConnectDeviceActivity activity3 = this.activity;
                // The same check as the other cases, but after queuing id 11 it also stops the
                // scan, so no more scanning follows this path.
                if (!device3.isConnected() && activity3.reconnecting) {
                    activity3.runOnUiThread(new ConnectDeviceRunnable(activity3, 11));
                    device3.stopScan();
                    return;
                }
                return;
        }
    }
}
