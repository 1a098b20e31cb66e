/*
 * Receives Bluetooth scan and WiFi restore events for MainActivity and turns each into a call on
 * that activity. Scan failures reach the UI thread as a message, new devices are added to the
 * activity's found list and shown, and WiFi outcomes either end the restore flow or keep waiting
 * for it.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.pelverex.ai.service.BleScanListener;
import com.pelverex.ai.util.AppUtils;

import java.util.Iterator;

import logging.AppLogger;

/**
 * MainActivity 内联接口回调
 */
public final class MainScanCallback implements BleScanListener, WifiConnectionCallback {
    public final MainActivity activity;
    public MainScanCallback(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onScanFailed(int errorCode) {
        String scanErrorMessage = AppUtils.describeScanError(errorCode);
        Log.e("BLEScanner", "扫描失败 code=" + errorCode + ", " + scanErrorMessage);
        // Posting through runOnUiThread keeps the view work on the main thread, whatever thread
        // reports the failure.
        activity.runOnUiThread(new ActivityTask(this, 3, scanErrorMessage));
    }
    @Override
    public void onScanStopped() {
        Log.d("BLEScanner", "扫描已停止");
    }
    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Devices are matched by address. A repeat sighting returns early, so the list holds each
        // address once and the dialog refreshes only when a new one appears.
        Iterator<BluetoothDevice> it = MainActivity.getFoundDevices(activity).iterator();
        while (it.hasNext()) {
            if (it.next().getAddress().equals(bluetoothDevice.getAddress())) {
                return;
            }
        }
        MainActivity.getFoundDevices(activity).add(bluetoothDevice);
        MainActivity.invokeUpdateDeviceDialog(activity, MainActivity.getFoundDevices(activity));
    }
    @Override
    public void onWifiRestored(String ssid) {
        AppLogger.logMessage("已恢复连接原WiFi: ", ssid, "MainActivity");
        MainActivity.invokeFinishWifiRestoreFlow(activity);
    }
    @Override
    public void onWifiRestoreFailed(String ssid, String reason) {
        AppLogger.logFailure("恢复WiFi连接失败: ", reason, "MainActivity");
        MainActivity.invokeWaitForOriginalWifiRestoredZero(activity);
    }
}
