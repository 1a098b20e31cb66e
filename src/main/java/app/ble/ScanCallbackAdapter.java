/*
 * ScanCallback shared by several BLE scanners, where kind decides the target's type and the
 * handling: 0 a GattManager, 1 a BloodPressureActivity, 2 a BleScanner, any other value a
 * BleSystem. The activity branch keeps the matching device with the strongest signal and posts UI
 * work. The BleScanner branch logs every result through BleScanProbe and forwards only those that
 * isTargetDevice rejects to its listener. The BleSystem branch hands each result to its
 * BleHandler. Callers must pair kind and target correctly, because every branch casts target
 * without checking.
 */
package app.ble;

import android.content.pm.PackageManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.media.session.b_2;

import app.dispatch2.DispatchRunnable;
import app.logging.LogUtil;
import app.ble.handler.BleHandler;
import app.ble.handler.BleSystem;

import com.pelverex.ai.BloodPressureActivity;
import com.pelverex.ai.BloodPressureTask;
import com.pelverex.ai.DispatchRunnable2;
import com.pelverex.ai.service.BleScanListener;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.util.BleScanProbe;

import java.util.List;

public final class ScanCallbackAdapter extends ScanCallback {
    /**
     * Cast to a different class in each branch, so it must match kind.
     */
    public final Object target;
    public final int kind;

    public ScanCallbackAdapter(Object target, int i) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final void onScanFailed(int i) {
        int kind = this.kind;
        Object adapter = this.target;
        switch (kind) {
            case 0:
                super.onScanFailed(i);
                // For kind 0 the failure is only logged.
                b_2.logDebug("onScanFailed=" + i);
                ((GattManager) adapter).getClass();
                break;
            case 1:
                BloodPressureActivity activity = (BloodPressureActivity) adapter;
                // The error code is handed to a DispatchRunnable run on the UI thread, since the
                // callback may arrive off that thread.
                activity.runOnUiThread(new DispatchRunnable(i, 5, this));
                break;
            case 2:
                super.onScanFailed(i);
                ConnectionDiagnostics.step("scan.fail", "Android ScanCallback errorCode=" + i);
                // The listener is optional; with none set the failure is logged but not reported.
                BleScanListener listener = ((BleScanner) adapter).listener;
                if (listener != null) {
                    listener.onScanFailed(i);
                    break;
                }
                break;
            default:
                Log.e("ICBluetoothSystem", "scan device failed " + i);
                super.onScanFailed(i);
        }
    }

    @Override
    public final void onScanResult(int i, ScanResult scanResult) {
        int kind = this.kind;
        Object adapter = this.target;
        switch (kind) {
            case 0:
                ((GattManager) adapter).getClass();
                return;
            case 1:
                BluetoothDevice bluetoothDevice;
                // Results without a device or address are dropped.
                if ((bluetoothDevice = scanResult.getDevice()) != null && !TextUtils.isEmpty(bluetoothDevice.getAddress())) {
                    BloodPressureActivity activity = (BloodPressureActivity) adapter;
                    String recordName;
                    String displayName;
                    // The advertised name from the scan record is preferred; the device's cached
                    // name is the fallback.
                    if (scanResult.getScanRecord() != null && !TextUtils.isEmpty(recordName = scanResult.getScanRecord().getDeviceName())) {
                        displayName = recordName.trim();
                    } else {
                        BluetoothDevice device = scanResult.getDevice();
                        displayName = "未知设备";
                        // On API 31 and later BluetoothDevice.getName needs BLUETOOTH_CONNECT, so
                        // without it the fixed fallback label stays.
                        if (device != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || paying.PermissionChecker.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED)) {
                            String name = device.getName();
                            if (name != null && !name.trim().isEmpty()) {
                                displayName = name.trim();
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(displayName)) {
                        displayName = displayName.trim();
                        // Matches a fixed device-name prefix, compared in upper case, so
                        // lower-case advertised names match too.
                        if ("FSRKB_BT-001".equalsIgnoreCase(displayName) || displayName.toUpperCase().startsWith("FSRKB_BT")) {
                            // The callbackType parameter is reused to hold the RSSI from here on.
                            i = scanResult.getRssi();
                            // Keeps the strongest device, with lastPressure holding its RSSI: a
                            // stored -70 dBm is replaced by -60 but kept against -80;
                            // DispatchRunnable2 is posted only on replacement.
                            if (activity.foundDevice == null || i > activity.lastPressure) {
                                activity.foundDevice = bluetoothDevice;
                                activity.lastPressure = i;
                                activity.runOnUiThread(new DispatchRunnable2(this, 2));
                            }
                            // Posted for every matching result, including ones that do not replace
                            // the stored device.
                            activity.runOnUiThread(new BloodPressureTask(activity, 11));
                            return;
                        }
                    }
                }
                return;
            case 2:
                super.onScanResult(i, scanResult);
                bluetoothDevice = scanResult.getDevice();
                // Every result is logged, with null bytes when there is no scan record.
                BleScanProbe.logScanResult(bluetoothDevice, scanResult.getRssi(), scanResult.getScanRecord() != null ? scanResult.getScanRecord().getBytes() : null, i);
                BleScanner bleScanner = (BleScanner) adapter;
                // Only devices for which isTargetDevice returns false are forwarded.
                if (!BleScanner.isTargetDevice(bleScanner, bluetoothDevice)) {
                    i = scanResult.getRssi();
                    byte[] scanRecordBytes;
                    if (scanResult.getScanRecord() != null) {
                        scanRecordBytes = scanResult.getScanRecord().getBytes();
                    } else {
                        // An empty array stands in for a missing scan record, so the listener
                        // never receives null bytes.
                        scanRecordBytes = new byte[0];
                    }

                    BleScanListener listener2 = bleScanner.listener;
                    // Results with no device, or with no listener set, are dropped.
                    if (listener2 != null && bluetoothDevice != null) {
                        listener2.onDeviceFound(bluetoothDevice, i, scanRecordBytes);
                    }
                    return;
                }
                return;
            default:
                BluetoothDevice bd = scanResult.getDevice();
                ScanRecord scanRecord = scanResult.getScanRecord();
                String deviceName = scanRecord != null ? scanRecord.getDeviceName() : null;
                List<ParcelUuid> serviceUuids = scanRecord != null ? scanRecord.getServiceUuids() : null;
                byte[] scanRecordBytes = scanRecord != null ? scanRecord.getBytes() : new byte[0];
                // An empty advertised name falls back to the device name; if that call throws, the
                // error is logged and the name keeps its earlier value.
                if (deviceName == null || deviceName.length() == 0) {
                    try {
                        deviceName = bd.getName();
                    } catch (Exception e) {
                        LogUtil.logError("ICBluetoothSystem", resetPayState.TextTruncator.describe(e, new StringBuilder("get name error, ")));
                    }
                }

                BleSystem bleSystem = (BleSystem) adapter;
                // Forwards only while the BleSystem reports a delegate, passing the address, name,
                // service UUIDs, raw record and RSSI.
                if (BleSystem.getBleDelegate(bleSystem) != null) {
                    ((BleHandler) BleSystem.getBleDelegate(bleSystem)).onServicesDiscovered(bd.getAddress(), deviceName, serviceUuids, scanRecordBytes, scanResult.getRssi());
                }
                return;
        }
    }

    @Override
    public void onBatchScanResults(List list) {
        int kind = this.kind;
        Object adapter = this.target;
        switch (kind) {
            case 0:
                super.onBatchScanResults(list);
                // Kind 0 only logs the batch size.
                b_2.logDebug("onBatchScanResults results.size()=" + list.size());
                for (int i = 0; i < list.size(); i++) {
                    ScanResult scanResult = (ScanResult) list.get(i);
                    ((GattManager) adapter).getClass();
                }
                break;
            case 2:
                super.onBatchScanResults(list);
                for (ScanResult scanResult : (List<ScanResult>) list) {
                    BluetoothDevice bluetoothDevice = scanResult.getDevice();
                    // Same filter as a single result, but -1 is logged as the callback type
                    // because a batch has none.
                    BleScanProbe.logScanResult(bluetoothDevice, scanResult.getRssi(), scanResult.getScanRecord() != null ? scanResult.getScanRecord().getBytes() : null, -1);
                    BleScanner bleScanner = (BleScanner) adapter;
                    if (!BleScanner.isTargetDevice(bleScanner, bluetoothDevice)) {
                        int rssi = scanResult.getRssi();
                        byte[] scanRecordBytes;
                        if (scanResult.getScanRecord() != null) {
                            scanRecordBytes = scanResult.getScanRecord().getBytes();
                        } else {
                            scanRecordBytes = new byte[0];
                        }

                        BleScanListener listener = bleScanner.listener;
                        if (listener != null && bluetoothDevice != null) {
                            listener.onDeviceFound(bluetoothDevice, rssi, scanRecordBytes);
                        }
                    }
                }
                break;
            // Kind 1 and unknown kinds only defer to the base class for batches.
            default:
                super.onBatchScanResults(list);
                break;
        }

    }
}
