/*
 * Serves DeviceSelectActivity as both a BLE scan listener and a dialog callback, with mode
 * choosing the scan behaviour. In mode 0, the first device that passes the eye-massager check at
 * RSSI −85 or better ends the search: timeout and retry state are cleared, the scanner stops, the
 * device is stored as App's control device, and a connection starts. Other modes filter by name,
 * require RSSI −70 or better, skip duplicate addresses and refresh the device dialog with the
 * growing found list. Confirm skips classic Bluetooth, cancel opens Bluetooth settings and dismiss
 * is forwarded to the activity.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleScanListener;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DialogActionCallback;

import java.util.Iterator;

import com.pelverex.ai.LogHelper;

public final class BleScanCallbackAdapter implements BleScanListener, DialogActionCallback {
    public final int mode;
    public final DeviceSelectActivity activity;

    public BleScanCallbackAdapter(DeviceSelectActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private void placeholder() {}

    @Override
    public void onCancel() {
        AppUtils.openBluetoothSettings(activity);
    }

    @Override
    public void onScanFailed(int errorCode) {
        switch (mode) {
            case 0:
                Log.e("DeviceSelectActivity", "睡眼仪 BLE 扫描失败，错误码: " + errorCode);
                // Retry and timeout state are reset before the failure is reported on the UI
                // thread, with the error code passed to DispatchRunnable mode 10 (mode 11 in other
                // modes).
                activity.isEyeMassagerControlScanRetrying = false;
                activity.clearEyeMassagerScanTimeout();
                activity.runOnUiThread(new app.dispatch2.DispatchRunnable(errorCode, 10, this));
                return;
            default:
                app.dispatch2.DispatchRunnable argRunnable = new app.dispatch2.DispatchRunnable(errorCode, 11, this);
                activity.runOnUiThread(argRunnable);
                return;
        }
    }

    @Override
    public void onScanStopped() {
        switch (mode) {
            case 0:
                Log.d("DeviceSelectActivity", "睡眼仪 BLE 扫描已停止");
                return;
            default:
                return;
        }
    }

    @Override
    public void onConfirm() {
        activity.skipClassicBluetoothAndContinue();
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        switch (mode) {
            case 0:
                DeviceSelectActivity deviceSelectActivity = activity;
                String safeDeviceName = deviceSelectActivity.safeDeviceName(bluetoothDevice).toLowerCase();
                String safeDeviceAddress = deviceSelectActivity.safeDeviceAddress(bluetoothDevice).toUpperCase();
                // Devices below −85 or failing the check return silently, so scanning goes on.
                if (deviceSelectActivity.isLikelyEyeMassagerControlDevice(bluetoothDevice) && rssi >= -85) {
                    Log.d("DeviceSelectActivity", TextHelpers.g("扫描到睡眼仪 BLE 控制通道: ",
                            safeDeviceName, " / ", safeDeviceAddress, " / RSSI=").append(rssi).toString());
                    deviceSelectActivity.clearEyeMassagerScanTimeout();
                    deviceSelectActivity.isEyeMassagerControlScanRetrying = false;
                    // The scanner is null-checked before stopping, and the device is saved in App
                    // before the connection is started.
                    if (deviceSelectActivity.bleScanner != null) {
                        deviceSelectActivity.bleScanner.stopScan();
                    }
                    App.getInstance().setControlBluetoothDevice(bluetoothDevice);
                    deviceSelectActivity.connectToDevice(bluetoothDevice);
                    return;
                }
                return;
            default:
                String bleDeviceName = AppUtils.getBleDeviceName(bluetoothDevice, scanRecord);
                // 名称含目标关键字且不是 edifier/huawei 才算目标设备
                boolean isTarget = false;
                if (bleDeviceName != null) {
                    String lowerName = bleDeviceName.toLowerCase();
                    // Matching uses substrings or prefixes of the lowercased name, so the short
                    // keys are broad: any name starting with e, h or c qualifies. For example,
                    // "Edifier X" matches prefix e but is then excluded, while "HeadSet" matches
                    // prefix h and passes.
                    boolean keywordMatched = lowerName.contains("eye") || lowerName.contains("massager")
                            || lowerName.contains("ch2418") || lowerName.contains("aj") || lowerName.contains("recorder")
                            || lowerName.contains("voice") || lowerName.contains("zh") || lowerName.contains("y911")
                            || lowerName.contains("g11") || lowerName.startsWith("ts1") || lowerName.startsWith("e")
                            || lowerName.startsWith("h") || lowerName.startsWith("c");
                    if (!lowerName.contains("edifier") && !lowerName.contains("huawei")) {
                        isTarget = keywordMatched;
                    }
                }
                // Devices with no advertised name are never targets.
                if (!isTarget) {
                    Log.d("DeviceSelectActivity", "跳过设备: " + (bleDeviceName != null ? bleDeviceName : "未知") + " - 不符合筛选条件");
                    return;
                }
                StringBuilder builder = LogHelper.newBuilder("发现目标设备: ", bleDeviceName, " - ");
                LogHelper.logMessage(builder.append(this.activity.safeDeviceAddress(bluetoothDevice))
                        .append(" (RSSI: ").append(rssi), ")", "DeviceSelectActivity");
                // Worked example: RSSI −65 passes, while −75 is logged as weak and skipped.
                if (rssi >= -70) {
                    String safeDeviceAddress2 = activity.safeDeviceAddress(bluetoothDevice);
                    // Duplicates are detected by comparing safe addresses, not device objects, so
                    // a repeated advertisement from a known address returns before the dialog
                    // refresh.
                    Iterator<BluetoothDevice> it = activity.foundDevices.iterator();
                    while (it.hasNext()) {
                        if (activity.safeDeviceAddress(it.next()).equals(safeDeviceAddress2)) {
                            return;
                        }
                    }
                    activity.foundDevices.add(bluetoothDevice);
                    activity.updateDeviceDialog(activity.foundDevices);
                    return;
                }
                Log.d("DeviceSelectActivity", "跳过设备: " + bleDeviceName + " - 信号强度弱 (RSSI: " + rssi + ")");
                return;
        }
    }

    @Override
    public void onSkip() {
        activity.retryClassicBluetoothConnection();
    }
}
