/*
 * Checks whether a pending analyzer connection has still not come up while the activity is still
 * connecting, and if so hands a DeviceTimeoutRunnable with a kind-specific code to the UI thread.
 * Kind 0 maps to code 4 and also stops scanning, kind 1 maps to code 0, and any other kind maps to
 * code 2.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.UrineAnalyzerManager;

import java.util.UUID;

/**
 * Runnable for device status updates and timeout handling
 */
public final class DeviceStatusRunnable implements Runnable {
    public final int kind;
    public final DeviceActivity activity;
    public final UrineAnalyzerManager device;

    public DeviceStatusRunnable(DeviceActivity activity, UrineAnalyzerManager device, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.device = device;
    }

    @Override
    public final void run() {
        UrineAnalyzerManager urineAnalyzerManager = this.device;
        DeviceActivity deviceActivity = this.activity;
        switch (this.kind) {
            case 0:
                UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                deviceActivity.getClass();
                // Both conditions are required: a connected device or an attempt that is no longer
                // marked as connecting means nothing has timed out.
                if (!urineAnalyzerManager.isConnected() && deviceActivity.connecting) {
                    deviceActivity.runOnUiThread(new DeviceTimeoutRunnable(deviceActivity, 4));
                    // Scanning is stopped only for kind 0, and only after the timeout runnable has
                    // been handed to runOnUiThread.
                    urineAnalyzerManager.stopScan();
                    return;
                }
                return;
            case 1:
                if (deviceActivity.connecting && !urineAnalyzerManager.isConnected()) {
                    deviceActivity.runOnUiThread(new DeviceTimeoutRunnable(deviceActivity, 0));
                    return;
                }
                return;
            default:
                if (deviceActivity.connecting && !urineAnalyzerManager.isConnected()) {
                    deviceActivity.runOnUiThread(new DeviceTimeoutRunnable(deviceActivity, 2));
                    return;
                }
                return;
        }
    }
}
