/*
 * Forwards BleCallback events to one of three screens chosen by mode: 0 means BucketActivity, 1
 * means EyeMassagerActivity, and any other value means MainActivity. The target is cast to that
 * class on each event, so the mode must match the target's real class or the cast throws. Every
 * handled event is reposted to the UI thread as a runnable that carries this listener. Modes 0 and
 * 1 react only to disconnection, and their other events are ignored.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import androidx.appcompat.app.BaseActivity;

import com.pelverex.ai.service.BleCallback;

import java.util.List;

/** 蓝牙连接事件：连接状态、数据接收、写入完成、服务发现、错误、断开 */
public final class BluetoothEventListener implements BleCallback {
    public final int mode;
    /**
     * Cast on each event to the class implied by mode.
     */
    public final BaseActivity target;
    public BluetoothEventListener(BaseActivity a, int m) { mode = m; target = a; }
    private final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, boolean value) {}
    private final void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, boolean value) {}
    private final void onStateReset() {}
    private final void onDisconnected3() {}
    private final void onBytesReceived(byte[] data) {}
    private final void onBytesSent(byte[] data) {}
    private final void onStatusText(String text) {}
    private final void onErrorText(String text) {}
    private final void onScanResults(List devices) {}
    private final void onDevicesFound(List services) {}
    /** BLE连接成功回调 */
    @Override public final void onConnected() {
        switch (mode) {
            case 0: break;
            case 1: break;
            // In MainActivity, MainActivityBleTask mode 0 handles a connection and mode 1 a
            // disconnection.
            default: ((MainActivity) target).runOnUiThread(new MainActivityBleTask(this, 0)); break;
        }
    }
    /** BLE断开连接回调 */
    @Override public final void onDisconnected() {
        switch (mode) {
            case 0: ((BucketActivity) target).runOnUiThread(new DispatchRunnable2(this, 3)); break;
            case 1: ((EyeMassagerActivity) target).runOnUiThread(new DispatchRunnable2(this, 18)); break;
            default: ((MainActivity) target).runOnUiThread(new MainActivityBleTask(this, 1)); break;
        }
    }
    /** BLE写入完成回调 */
    @Override public final void onWriteComplete(BluetoothGattCharacteristic characteristic, boolean success) {
        switch (mode) {
            case 0: break;
            case 1: break;
            // The written characteristic and its success flag are handed unchanged to
            // ThreadedTask.
            default: ((MainActivity) target).runOnUiThread(new ThreadedTask(this, success, characteristic, 1)); break;
        }
    }
    /** BLE数据接收回调 */
    @Override public final void onDataReceived(byte[] data) {
        switch (mode) {
            case 0: break;
            case 1: break;
            // data may be null; the log then prints "null" and the null is still forwarded to
            // ActivityTask.
            default: Log.d("MainActivity_DEBUG", "onDataReceived被调用！数据长度=" + (data != null ? data.length : "null")); ((MainActivity) target).runOnUiThread(new ActivityTask(this, 0, data)); break;
        }
    }
    /** BLE服务发现完成回调 */
    @Override public final void onServicesDiscovered(List services) {
        switch (mode) {
            case 0: break;
            case 1: break;
            // The discovered services list is passed as-is to TaskRunnable mode 29.
            default: ((MainActivity) target).runOnUiThread(new TaskRunnable(this, 29, services)); break;
        }
    }
    /** BLE错误回调 */
    @Override public final void onError(String message) {
        switch (mode) {
            case 0: break;
            case 1: break;
            // The error text goes to ActivityTask mode 1, while received data uses mode 0 of the
            // same class.
            default: ((MainActivity) target).runOnUiThread(new ActivityTask(this, 1, message)); break;
        }
    }
}
