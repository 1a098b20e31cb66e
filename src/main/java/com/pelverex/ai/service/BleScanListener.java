/*
 * Receives BLE scan results, scan failure codes, and the end of a scan.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothDevice;

public interface BleScanListener {
    /**
     * 发现设备
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * 扫描异常/失败
     */
    void onScanFailed(int errorCode);

    /**
     * 扫描结束
     */
    void onScanStopped();

}
