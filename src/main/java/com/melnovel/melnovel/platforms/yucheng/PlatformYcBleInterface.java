/*
 * Handles BLE connection callbacks for PlatformYc. On each state change it hands the device to the
 * platform and copies the connected flag into the shared dispatcher's recorder and its GATT write
 * queue. Auto-reconnect is off, and every other callback does nothing.
 */
package com.melnovel.melnovel.platforms.yucheng;

import data.DataHolder;
import device.data.RecorderHolder;

import app.dispatch.TaskDispatcher;

import app.ble2.GattWriteQueue;

import android.support.v4.media.session.b_2;

import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.List;
import java.util.UUID;

import ble.BleInterface;

class PlatformYcBleInterface implements BleInterface {

    public final PlatformYc platform;

    public PlatformYcBleInterface(PlatformYc platform) {
        this.platform = platform;
    }

    @Override
    public boolean isAutoReconnect() {
        return false;
    }

    @Override
    public boolean onConnectStateChanged(BleDevice device, boolean connected) {
        // The device is stored even on disconnect, so PlatformYc.device keeps pointing at the last
        // device after the link drops.
        platform.device = device;
        RecorderHolder recorder = ((DataHolder) TaskDispatcher.requireInstance().target).recorder;
        b_2.logDebug("updateConnectState:" + connected);
        GattWriteQueue writeQueue = (GattWriteQueue) recorder.writeQueue;
        // Both flags are set before refresh runs, so the refresh sees the new state; the two
        // branches call refresh identically.
        writeQueue.sendEnabled = connected;
        recorder.connected = connected;
        if (connected) {
            writeQueue.sendFrontFrame();
        } else {
            writeQueue.sendFrontFrame();
        }
        return true;
    }

    @Override
    public void onServices(BleDevice device, List services) {

    }

    @Override
    public void onRssi(BleDevice device, int rssi, boolean success) {

    }

    @Override
    public void onMtu(BleDevice device, int mtu) {

    }

    @Override
    public void onEnabled(BleDevice device, UUID charId, boolean enabled) {

    }

    @Override
    public void onNotify(BleDevice device, UUID serviceId, UUID charId, boolean success) {

    }

    @Override
    public void onData(BleDevice device, UUID serviceId, UUID charId, byte[] value) {

    }
}
