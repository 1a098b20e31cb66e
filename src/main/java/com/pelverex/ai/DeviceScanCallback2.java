/*
 * Receives Bluetooth LE callbacks for DeviceActivity and forwards them to the UI thread, choosing
 * runnables by mode: 0 uses DeviceReconnectRunnable and ReconnectNotifier, and any other value
 * uses DeviceConnectRunnable and ReconnectRunnable. deviceFound, set by onDeviceFound,
 * decides whether a disconnect is reported, and address is stored with each found device in the
 * activity's history.
 */
package com.pelverex.ai;

import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.service.BleDeviceCallback;

public final class DeviceScanCallback2 implements BleDeviceCallback {
    public final int mode;
    public final DeviceActivity activity;
    public final String address;
    /**
     * Once true it stays true for this callback, so a disconnect after a successful find posts
     * nothing.
     */
    public boolean deviceFound;

    public DeviceScanCallback2(DeviceActivity activity, String address, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.address = address;
        this.deviceFound = false;
    }

    private final void onCharacteristicChanged(String characteristicUuid, Object data, byte[] bytes) {
    }

    private final void onPacketReceived(String characteristicUuid, Object data, byte[] bytes) {
    }

    private final void onDeviceDisconnected(BleDevice device) {
    }

    private final void onDeviceReady(BleDevice device) {
    }

    @Override // com.pelverex.ai.service.BleDeviceCallback
    public final void onDataReceived(String characteristicUuid, Object data, byte[] bytes) {
        int mode = this.mode;
    }

    @Override // com.pelverex.ai.service.BleDeviceCallback
    public final void onDisconnected() {
        switch (this.mode) {
            case 0:
                // Only a disconnect before any device was found posts the runnable with flag 1.
                if (!this.deviceFound) {
                    this.activity.runOnUiThread(new DeviceReconnectRunnable(this, 1));
                }
                return;
            default:
                if (!this.deviceFound) {
                    this.activity.runOnUiThread(new DeviceConnectRunnable(this, 1));
                }
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleDeviceCallback
    public final void onStatus(String status) {
        switch (this.mode) {
            case 0:
                // Status and error text go through the same runnable class, told apart by the last
                // argument: 0 for status, 1 for error.
                this.activity.runOnUiThread(new ReconnectNotifier(this, status, 0));
                return;
            default:
                this.activity.runOnUiThread(new ReconnectRunnable(this, status, 0));
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleDeviceCallback
    public final void onDeviceFound(BleDevice device) {
        // Set before anything else, so a disconnect arriving right after is not treated as a
        // failed find.
        this.deviceFound = true;
        DeviceActivity activity = this.activity;
        String deviceMac = DeviceActivity.getBleDeviceMac(activity, device);
        // A history entry is written only when getBleDeviceMac returns a non-empty MAC; it pairs the
        // current time and this callback's address with that MAC, along with the fixed value -50.
        if (!deviceMac.isEmpty()) {
            activity.historyManager.addOrUpdateDevice(new DeviceHistoryItem(System.currentTimeMillis(), -50, this.address, deviceMac));
        }
        switch (this.mode) {
            case 0:
                activity.runOnUiThread(new DeviceReconnectRunnable(this, 0));
                return;
            default:
                activity.runOnUiThread(new DeviceConnectRunnable(this, 0));
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleDeviceCallback
    public final void onError(String message) {
        switch (this.mode) {
            case 0:
                this.activity.runOnUiThread(new ReconnectNotifier(this, message, 1));
                return;
            default:
                this.activity.runOnUiThread(new ReconnectRunnable(this, message, 1));
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleDeviceCallback
    public final void onDeviceConnected(BleDevice device) {
        int mode = this.mode;
    }
}
