/*
 * One listener that the device screen uses for history list taps, BLE scan results and
 * confirm-dialog buttons. Every method works on DeviceActivity's shared fields such as connecting,
 * classicConnecting, pendingDevice, pendingMac and waitingForClassic. A history tap is routed by
 * device name: unnamed entries get a delete prompt, names with the tag checked here go through
 * UrineAnalyzerManager, and all others connect over BLE. Scan hits are filtered by name and signal
 * strength to start one connection. The dialog confirm and skip buttons continue a connection flow
 * that was paused.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.adapter.DeviceHistoryListener;

import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleScanListener;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DialogActionCallback;

import java.util.UUID;

import app.dispatch2.DispatchRunnable;

public final class DeviceScanCallback implements DeviceHistoryListener, BleScanListener, DialogActionCallback {

    public final DeviceActivity activity;

    public DeviceScanCallback(DeviceActivity deviceActivity) {
        this.activity = deviceActivity;
    }

    @Override
    public final void onCancel() {
        this.activity.resetPendingState();
    }

    @Override
    public final void onDelete(DeviceHistoryItem item) {
        DeviceActivity deviceActivity = this.activity;
        // While a connection is in progress, further taps return at once, so no second connection
        // starts from the history list.
        if (deviceActivity.connecting) {
            return;
        }
        String mac = item.getDeviceAddress();
        // Blank addresses are rejected up front; malformed ones are caught later when
        // getRemoteDevice throws IllegalArgumentException.
        if (mac == null || mac.trim().isEmpty()) {
            Toast.makeText(deviceActivity, "设备地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Toast.makeText(deviceActivity, "蓝牙不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = item.getDeviceName();
        // An entry with no usable name, including the 未知设备 placeholder, cannot be routed, so the
        // tap only offers deletion. TaskRunnable2 with code 29 runs if the user confirms.
        if (name == null || name.trim().isEmpty() || "未知设备".equals(name)) {
            Dialog dialog = AppUtils.showConfirmDialog(deviceActivity, "删除设备", "确认删除该历史设备吗？", "删除", new TaskRunnable2(deviceActivity, 29, item), "取消", null);
            if (dialog != null) {
                dialog.setCancelable(true);
            }
            return;
        }
        ConnectionDiagnostics.setDeviceName(name);
        // Case-insensitive tag match; equipment kind 5 is set before any of the three branches
        // below.
        if (name.toUpperCase().contains("Y911")) {
            App.getInstance().setEquipmentKind(5);
            UrineAnalyzerManager urineAnalyzerManager = App.getInstance().getUrineAnalyzerManager();
            // Checked in order: already connected opens the health detector directly; a remembered
            // last device tries to reconnect; otherwise the full connectMelnovelDevice flow runs.
            if (urineAnalyzerManager != null && urineAnalyzerManager.isConnected()) {
                Log.d("DeviceActivity", "Y911已绑定且已连接，直接进入AI体检智诊仪");
                deviceActivity.openHealthDetector();
                return;
            }
            if (urineAnalyzerManager != null && urineAnalyzerManager.lastDevice != null) {
                Log.d("DeviceActivity", "Y911已绑定但断开，尝试重连");
                // The connecting flag is set first so later taps are ignored. Auto-reconnect and
                // the callback are in place before reconnect() is called. DeviceStatusRunnable
                // runs with the manager 10000 ms later.
                deviceActivity.connecting = true;
                deviceActivity.showLoadingDialog();
                urineAnalyzerManager.enableAutoReconnect();
                urineAnalyzerManager.setCallback(new DeviceScanCallback2(deviceActivity, name, 0));
                urineAnalyzerManager.reconnect();
                new Handler().postDelayed(new DeviceStatusRunnable(deviceActivity, urineAnalyzerManager, 1), 10000L);
                return;
            }
            Log.d("DeviceActivity", "Y911无绑定记录，走完整连接流程");
            try {
                deviceActivity.connectMelnovelDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
                return;
            } catch (IllegalArgumentException e) {
                Toast.makeText(deviceActivity, "设备地址格式错误", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        try {
            // Other named devices connect using the last RSSI stored in the history entry.
            deviceActivity.connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), item.getLastRssi());
        } catch (IllegalArgumentException e2) {
            Toast.makeText(deviceActivity, "设备地址格式错误", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        // The error code is posted to the UI thread inside DispatchRunnable with selector 9.
        this.activity.runOnUiThread(new DispatchRunnable(errorCode, 9, this));
    }

    @Override
    public final void onScanStopped() {
    }

    @Override
    public void onConfirm() {
        UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
        DeviceActivity deviceActivity = this.activity;
        deviceActivity.dismissConfirmDialog();
        // The pending device is read before resetPendingState runs, and restoreBleConnection
        // receives it even when null. Only the dialog step checks for null and for activity state.
        BluetoothDevice device = deviceActivity.pendingDevice;
        deviceActivity.resetPendingState();
        deviceActivity.restoreBleConnection(device);
        if (device == null || deviceActivity.isFinishing() || deviceActivity.isDestroyed()) {
            return;
        }
        deviceActivity.showConnectedDialog(device, false);
    }

    @Override
    public final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
        DeviceActivity deviceActivity = this.activity;
        String name = deviceActivity.getDeviceName(device);
        // Accepts only names containing the lower-case tag checked here with RSSI of at least -90;
        // e.g. -95 is dropped and -80 passes.
        if (!name.trim().toLowerCase().contains("ch2418") || rssi < -90) {
            return;
        }
        // classicConnecting stops repeated scan results from starting several connections; it is
        // set before any connection work begins.
        if (deviceActivity.classicConnecting) {
            Log.d("DeviceActivity", "护眼仪控制通道：connectToDevice已在执行中，忽略重复扫描结果");
            return;
        }
        deviceActivity.classicConnecting = true;
        // Any pending timeout is cancelled and reconnectHandled cleared, and the device is recorded as
        // the app's control device before connecting.
        deviceActivity.cancelTimeout();
        deviceActivity.reconnectHandled = false;
        App.getInstance().setControlBluetoothDevice(device);
        // A null manufacturer or brand becomes an empty string before lowercasing.
        String strManufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String strBrand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        // For the manufacturer or brand names matched here, the connection starts before the scan
        // stops, reusing the scan context as the log says. Everywhere else scanning stops first,
        // then the connection starts.
        if (strManufacturer.contains("xiaomi") || strBrand.contains("xiaomi") || strBrand.contains("redmi")) {
            Log.d("DeviceActivity", "小米手机：扫描命中后立即发起BLE直连（复用扫描上下文），连接后再停扫");
            deviceActivity.connectDevice(device, rssi);
            deviceActivity.stopClassicConnect();
        } else {
            deviceActivity.stopClassicConnect();
            deviceActivity.connectDevice(device, rssi);
        }
    }

    @Override
    public final void onSelect(DeviceHistoryItem item) {
        UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
        DeviceActivity deviceActivity = this.activity;
        // Selecting a history entry only offers deletion, with the same dialog and TaskRunnable2
        // code 29 used for unnamed entries.
        Dialog dialog = AppUtils.showConfirmDialog(deviceActivity, "删除设备", "确认删除该历史设备吗？", "删除", new TaskRunnable2(deviceActivity, 29, item), "取消", null);
        if (dialog != null) {
            dialog.setCancelable(true);
        }
    }

    @Override
    public final void onSkip() {
        UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
        DeviceActivity deviceActivity = this.activity;
        // Skip is ignored once the activity is finishing or destroyed, before any dialog is
        // touched.
        if (deviceActivity.isFinishing() || deviceActivity.isDestroyed()) {
            return;
        }
        deviceActivity.dismissConfirmDialog();
        // Nothing more happens unless the screen is waiting for a classic connection with a known
        // MAC.
        if (!deviceActivity.waitingForClassic || deviceActivity.pendingMac == null) {
            return;
        }
        BluetoothScoManager mgr = App.getInstance().getSystemBluetoothManager();
        if (mgr != null) {
            // If the classic link is already up, audio resumes and the method returns.
            if (deviceActivity.isClassicConnected(mgr, deviceActivity.pendingMac)) {
                deviceActivity.resumeAudioIfReady();
                return;
            }
            // Otherwise Bluetooth is enabled if it is off, the wait start time is recorded, a
            // connection to the pending MAC is requested and a retry is scheduled.
            if (!mgr.adapterEnabled) {
                mgr.enableBluetooth();
            }
            deviceActivity.classicWaitStart = System.currentTimeMillis();
            mgr.connectDevice(deviceActivity.pendingMac);
            deviceActivity.scheduleRetry();
        }
    }
}
