/*
 * Serves ConnectDeviceActivity as a single object for history-list, BLE scan and dialog callbacks,
 * all working through the held activity's fields and methods. onDelete connects to a history
 * device: Y911 analyzers go through UrineAnalyzerManager and other devices through
 * resolveDualModeDevice. onSelect asks for confirmation before removing the item. kind only
 * affects scanning: kind 1 filters every result by name, advertisement content and signal
 * strength, while any other kind waits for a ch2418 device and starts one control connection.
 * onConfirm and onSkip close the pairing dialog, then either finish the classic Bluetooth handoff
 * or start a classic connection with polling.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleScanListener;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DialogActionCallback;
import com.pelverex.ai.util.BleScanProbe;

import java.util.UUID;

import app.adapter.DeviceHistoryListener;
import app.dispatch2.DispatchRunnable;

/**
 * ConnectDeviceActivity 的历史设备、蓝牙扫描与对话框回调，按 kind 分派.
 */
public final class ConnectDeviceCallback implements DeviceHistoryListener, BleScanListener, DialogActionCallback {
    /**
     * Selects the scan behaviour in onScanFailed and onDeviceFound: 1 means the general device
     * filter, and any other value means the ch2418 control match. The other callbacks ignore it.
     */
    public final int kind;
    public final ConnectDeviceActivity activity;

    public ConnectDeviceCallback(ConnectDeviceActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    private void resetPendingState() {}
    private void clearPendingState() {}

    @Override
    public void onCancel() {
        UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
        ConnectDeviceActivity activity = this.activity;
        activity.dismissLoadingDialog();
        AppUtils.openBluetoothSettings(activity);
    }

    @Override
    public void onDelete(final DeviceHistoryItem item) {
        ConnectDeviceActivity activity = this.activity;
        // reconnecting is set further down when a Y911 reconnect starts. While it is true, every
        // tap is ignored, so a second reconnect and a second timeout task are never queued.
        if (activity.reconnecting) {
            return;
        }
        String deviceAddress = item.getDeviceAddress();
        // A null or whitespace-only address stops here with a toast, before getRemoteDevice is
        // asked to parse it.
        if (deviceAddress == null || deviceAddress.trim().isEmpty()) {
            Toast.makeText(activity, "设备地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(activity, "蓝牙不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        String deviceName = item.getDeviceName();
        // Y911 is matched case-insensitively anywhere in the name, so "my-y911" qualifies. A null
        // name skips to the generic path below.
        if (deviceName != null && deviceName.toUpperCase().contains("Y911")) {
            App app = App.getInstance();
            app.setEquipmentKind(5);
            UrineAnalyzerManager urineAnalyzerManager = app.getUrineAnalyzerManager();
            if (urineAnalyzerManager != null && urineAnalyzerManager.isConnected()) {
                Log.d("ConnectDeviceActivity", "Y911已绑定且已连接，直接进入AI体检智诊仪");
                activity.navigateToUrineAnalyzerActivity();
                return;
            }
            // A remembered lastDevice sends this branch down the in-place reconnect instead of
            // connectToMelnovelDevice, with the TtsDeviceSession callback installed before reconnect
            // is called.
            if (urineAnalyzerManager != null && urineAnalyzerManager.lastDevice != null) {
                Log.d("ConnectDeviceActivity", "Y911已绑定但断开，尝试重连");
                activity.reconnecting = true;
                activity.showLoadingDialog();
                urineAnalyzerManager.enableAutoReconnect();
                TtsDeviceSession ttsDeviceSession = new TtsDeviceSession(activity, deviceName, 3);
                urineAnalyzerManager.setCallback(ttsDeviceSession);
                urineAnalyzerManager.reconnect();
                // A no-argument Handler binds to the calling thread's Looper, and
                // ConnectDeviceTask runs on it after 10000 ms with this manager. The Y911 path
                // then returns without reaching the generic connect.
                Handler handler = new Handler();
                handler.postDelayed(new ConnectDeviceTask(activity, urineAnalyzerManager, 0), 10000L);
                return;
            }
            Log.d("ConnectDeviceActivity", "Y911无绑定记录，走完整连接流程");
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address string;
                // the catch turns that into a toast instead of a crash.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                activity.connectToMelnovelDevice(device);
            } catch (IllegalArgumentException e) {
                Toast.makeText(activity, "设备地址格式错误", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        try {
            BluetoothDevice device2 = bluetoothAdapter.getRemoteDevice(deviceAddress);
            // Non-Y911 devices are first passed through resolveDualModeDevice and then connected
            // with the RSSI stored in the history item.
            activity.connectDevice(activity.resolveDualModeDevice(device2), item.getLastRssi());
        } catch (IllegalArgumentException e2) {
            Toast.makeText(activity, "设备地址格式错误", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        ConnectDeviceActivity activity = this.activity;
        // Both kinds pass the error code to a DispatchRunnable on the UI thread; only the selector
        // differs, 7 for kind 1 and 8 otherwise.
        switch (kind) {
            case 1:
                activity.runOnUiThread(new DispatchRunnable(errorCode, 7, this));
                return;
            default:
                activity.runOnUiThread(new DispatchRunnable(errorCode, 8, this));
                return;
        }
    }

    @Override
    public void onScanStopped() {
    }

    @Override
    public void onConfirm() {
        UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
        ConnectDeviceActivity activity = this.activity;
        activity.dismissPairingDialog();
        // classicDevice is read before resetClassicState runs. That saved reference is what
        // restoreBleAfterHandoff and the success dialog receive.
        BluetoothDevice bluetoothDevice = activity.classicDevice;
        activity.resetClassicState();
        activity.restoreBleAfterHandoff(bluetoothDevice);
        // The success dialog is shown only for a non-null device on a live activity, because
        // showing a window for a finishing or destroyed activity fails.
        if (bluetoothDevice != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.showConnectSuccessDialog(bluetoothDevice, false);
        }
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        ConnectDeviceActivity activity = this.activity;
        switch (kind) {
            case 1: {
                String deviceName = AppUtils.getBleDeviceName(device, scanRecord);
                UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
                // 广播包含 16 位服务 UUID 57239，或厂商数据（类型 255）第 21 个数据字节为 238
                boolean matchesAdvertisement;
                if (scanRecord != null && scanRecord.length >= 2) {
                    boolean hasServiceUuid = false;
                    boolean hasManufacturerMarker = false;
                    int length;
                    // Each AD structure is one length byte followed by that many bytes (a type
                    // byte plus its data), so stepping by length + 1 reaches the next one. For
                    // example, a structure at offset 0 with length 3 puts the next structure at
                    // offset 4.
                    for (int offset = 0; offset < scanRecord.length - 1; offset += length + 1) {
                        length = scanRecord[offset] & 0xff;
                        // A zero length ends the meaningful part of the record, and offset +
                        // length at or past the end means the structure is truncated; either case
                        // stops parsing. For example, a 10-byte record with length 2 at offset 8
                        // stops because 10 >= 10.
                        if (length == 0 || offset + length >= scanRecord.length) {
                            break;
                        }
                        int type = scanRecord[offset + 1] & 0xff;
                        // Types 2 and 3 are the incomplete and complete 16-bit service UUID lists.
                        // Each UUID is two little-endian bytes, so the low byte is read first, and
                        // the bound j + 1 < dataLength skips an odd trailing byte.
                        if (type == 2 || type == 3) {
                            int dataLength = length - 1;
                            for (int j = 0; j + 1 < dataLength; j += 2) {
                                int index = offset + 2 + j;
                                int low = scanRecord[index] & 0xff;
                                if (((scanRecord[index + 1] & 0xff) << 8 | low) == 57239) {
                                    hasServiceUuid = true;
                                }
                            }
                        }
                        // Type 255 is manufacturer-specific data. The check length - 1 >= 21
                        // guarantees that the data starting at offset + 2 reaches offset + 22, so
                        // the read stays inside this structure.
                        if (type == 255 && length - 1 >= 21 && (scanRecord[offset + 22] & 0xff) == 238) {
                            hasManufacturerMarker = true;
                        }
                    }
                    matchesAdvertisement = hasServiceUuid || hasManufacturerMarker;
                } else {
                    matchesAdvertisement = false;
                }
                // 名称以 ts1 开头，或广播包含 16 位服务 UUID 65328
                boolean isTs1Device = deviceName != null && deviceName.trim().toLowerCase().startsWith("ts1");
                // The record is scanned a second time only when the name has not already matched,
                // and the labelled break leaves both loops at the first hit.
                if (!isTs1Device && scanRecord != null && scanRecord.length >= 2) {
                    int length;
                    search:
                    for (int offset = 0; offset < scanRecord.length - 1; offset += length + 1) {
                        length = scanRecord[offset] & 0xff;
                        if (length == 0 || offset + length >= scanRecord.length) {
                            break;
                        }
                        int type = scanRecord[offset + 1] & 0xff;
                        if (type == 2 || type == 3) {
                            int dataLength = length - 1;
                            for (int j = 0; j + 1 < dataLength; j += 2) {
                                if ((scanRecord[offset + 2 + j] & 0xff | (scanRecord[offset + 3 + j] & 0xff) << 8) == 65328) {
                                    isTs1Device = true;
                                    break search;
                                }
                            }
                        }
                    }
                }
                String address = device.getAddress();
                if (scanRecord != null && scanRecord.length > 0) {
                    activity.hasScanResult = true;
                }
                String lowerName;
                // A device is dropped only when its name fails and neither advertisement check
                // matched. The name fails if it is null, contains edifier or huawei, or contains
                // none of the accepted keywords and prefixes. Because lowerName is already lower
                // case, the toUpperCase test still works. For example, "HUAWEI Eye" is dropped
                // unless its record matched, while "eye-1" passes.
                if ((deviceName == null || (lowerName = deviceName.toLowerCase()).contains("edifier") || lowerName.contains("huawei")
                        || !lowerName.contains("eye") && !lowerName.contains("massager") && !lowerName.contains("aj")
                        && !lowerName.contains("recorder") && !lowerName.contains("voice") && !lowerName.contains("zh")
                        && !lowerName.contains("y911") && !lowerName.startsWith("ts1") && !lowerName.contains("g11")
                        && !lowerName.trim().toUpperCase().startsWith("FSRKB_BT") && !lowerName.startsWith("e")
                        && !lowerName.startsWith("h")) && (!matchesAdvertisement && !isTs1Device)) {
                    BleScanProbe.logFilteredResult(rssi, address, deviceName, "DROP_NAME");
                    return;
                }
                // The RSSI floor comes from the first matching class, checked in this order: names
                // allowed by isEyeMassagerName accept down to -90 dBm, advertisement or ts1
                // matches down to -85, and everything else down to -70. For example, a plain name
                // at -80 is dropped, but it passes if its record matched.
                if (ConnectDeviceActivity.isEyeMassagerName(deviceName)) {
                    if (rssi < -90) {
                        BleScanProbe.logFilteredResult(rssi, address, deviceName, "DROP_RSSI");
                        return;
                    }
                } else if (matchesAdvertisement) {
                    if (rssi < -85) {
                        BleScanProbe.logFilteredResult(rssi, address, deviceName, "DROP_RSSI");
                        return;
                    }
                } else if (isTs1Device) {
                    if (rssi < -85) {
                        BleScanProbe.logFilteredResult(rssi, address, deviceName, "DROP_RSSI");
                        return;
                    }
                } else if (rssi < -70) {
                    BleScanProbe.logFilteredResult(rssi, address, deviceName, "DROP_RSSI");
                    return;
                }
                if (address == null) {
                    BleScanProbe.logFilteredResult(rssi, address, deviceName, "DROP_ADDR");
                } else {
                    BleScanProbe.logFilteredResult(rssi, address, deviceName, "ADD");
                    boolean hasScanRecord = scanRecord != null && scanRecord.length > 0;
                    // The classification flags, the raw record and the device all go to
                    // DeviceFoundTask, which runs on the UI thread. A device without an address is
                    // only logged, never added.
                    activity.runOnUiThread(new DeviceFoundTask(this, matchesAdvertisement, address, isTs1Device,
                            hasScanRecord, scanRecord, device, rssi, deviceName));
                }
                return;
            }
            default: {
                UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
                // Any other kind reacts only to devices whose resolved name contains ch2418, at
                // -90 dBm or stronger.
                if (activity.getDeviceName(device).trim().toLowerCase().contains("ch2418") && rssi >= -90) {
                    if (activity.searchPending) {
                        Log.d("ConnectDeviceActivity", "护眼仪控制通道：connectToDevice已在执行中，忽略重复扫描结果");
                    } else {
                        // The flag is set before anything else, so later hits for the device are
                        // logged and ignored instead of starting a second connection.
                        activity.searchPending = true;
                        activity.cancelScanTimeout();
                        activity.pendingScan = false;
                        App.getInstance().setControlBluetoothDevice(device);
                        // stopScan and connectDevice always both run; isXiaomiDevice only decides
                        // which one comes first.
                        if (ConnectDeviceActivity.isXiaomiDevice()) {
                            Log.d("ConnectDeviceActivity",
                                    "小米手机：扫描命中后立即发起BLE直连（复用扫描上下文），连接后再停扫");
                            activity.connectDevice(device, rssi);
                            activity.stopScanning();
                        } else {
                            activity.stopScanning();
                            activity.connectDevice(device, rssi);
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onSelect(final DeviceHistoryItem item) {
        UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
        ConnectDeviceActivity activity = this.activity;
        // The 删除 action runs a TaskRunnable2 with code 25 and this item; the cancel button has
        // no action.
        Dialog dialog = AppUtils.showConfirmDialog(activity, "删除设备", "确认删除该历史设备吗？", "删除",
                new TaskRunnable2(activity, 25, item), "取消", null);
        // showConfirmDialog can return null, so cancelability is set only on a dialog that was
        // actually created.
        if (dialog != null) {
            dialog.setCancelable(true);
        }
    }

    @Override
    public void onSkip() {
        UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
        ConnectDeviceActivity activity = this.activity;
        // A finishing or destroyed activity gets no handling at all, not even closing the pairing
        // dialog.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.dismissPairingDialog();
        // A classic connection is attempted only with an active classic session and a known
        // address; without a BluetoothScoManager, only the pairing dialog is closed.
        if (activity.classicActive && activity.classicAddress != null) {
            BluetoothScoManager scoManager = App.getInstance().getSystemBluetoothManager();
            if (scoManager != null) {
                // An already connected classic device skips straight to the readiness check.
                // Otherwise the adapter is switched on if needed, classicStartTime is stamped
                // right before connectDevice, polling begins and the loading dialog is shown.
                if (ConnectDeviceActivity.isClassicConnected(scoManager, activity.classicAddress)) {
                    activity.checkClassicBluetoothReadyAndContinue();
                } else {
                    if (!scoManager.adapterEnabled) {
                        scoManager.enableBluetooth();
                    }
                    activity.classicStartTime = System.currentTimeMillis();
                    scoManager.connectDevice(activity.classicAddress);
                    activity.beginClassicBluetoothPolling();
                    activity.showLoadingDialog();
                }
            }
        }
    }
}
