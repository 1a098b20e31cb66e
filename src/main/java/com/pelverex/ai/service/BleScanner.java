/*
 * Searches for nearby Bluetooth devices by running classic discovery, through an ACTION_FOUND
 * broadcast receiver, alongside an unfiltered low-latency BLE scan. startScan checks the adapter,
 * permissions and scanner in that order. Each check that fails reports a code (1001, 1002 or 1003)
 * to the listener and to ConnectionDiagnostics. startScan resets the static BleScanProbe counters
 * that the scan callback updates, and stopScan reads them to log a summary before tearing down
 * both search paths. The listener has to be set before startScan, or failures and the stop event
 * go unreported.
 */
package com.pelverex.ai.service;

import android.content.pm.PackageManager;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import app.receiver.DispatchingReceiver;
import app.ble.ScanCallbackAdapter;

public final class BleScanner {
    /**
     * Only exact names in this set, compared after trimming, count as target devices.
     */
    public static final HashSet KNOWN_DEVICE_NAMES_TARGET = new HashSet(
            Arrays.asList("NGMk1oYv/PAJNVnc29FCmpHyk", "NZHXo+4WVoB+I9iBDY7f81EZY", "demo12345678的Mate 30 Pro 5G"));
    public final androidx.appcompat.app.BaseActivity context;
    public final BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BleScanListener listener;
    public boolean scanning = false;
    public boolean receiverRegistered = false;
    public final DispatchingReceiver discoveryReceiver = new DispatchingReceiver(this, 8);
    public final ScanCallbackAdapter leScanCallback = new ScanCallbackAdapter(this, 2);


    /**
     * Reading a device name can throw SecurityException when the Bluetooth connect permission is
     * missing; that case counts as not a target.
     */
    public static boolean isTargetDevice(BleScanner bleScanner, BluetoothDevice device) {

        if (device == null) return false;
        try {
            String name = device.getName();
            if (name != null && !name.isEmpty()) {
                return KNOWN_DEVICE_NAMES_TARGET.contains(name.trim());
            }
        } catch (SecurityException ignored) {
        }
        return false;
    }


    public BleScanner(androidx.appcompat.app.BaseActivity context) {
        this.context = context;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null on hardware without Bluetooth; startScan checks for null
        // before any use.
        bluetoothAdapter = bm.getAdapter();
    }

    public final boolean hasScanPermission() {
        androidx.appcompat.app.BaseActivity act = context;
        // From Android 12 (API 31) both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted;
        // earlier versions need fine location instead. A value of 0 means granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? paying.PermissionChecker.checkSelfPermission(act, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && paying.PermissionChecker.checkSelfPermission(act, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                : paying.PermissionChecker.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public final void startScan() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            ConnectionDiagnostics.step("scan.fail", "1001 蓝牙未开启/适配器为空");
            BleScanListener l = listener;
            if (l != null) l.onScanFailed(1001);
            return;
        }
        if (!hasScanPermission()) {
            ConnectionDiagnostics.step("scan.fail", "1002 缺少定位/蓝牙权限");
            BleScanListener l = listener;
            if (l != null) l.onScanFailed(1002);
            return;
        }

        androidx.appcompat.app.BaseActivity act = context;

        // The receiver is registered only once. Cancelling an ongoing discovery before starting
        // makes each registration begin a fresh classic discovery.
        if (!receiverRegistered && hasScanPermission()) {
            try {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                act.registerReceiver(discoveryReceiver, filter);
                receiverRegistered = true;
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();

            } catch (Exception e) {
                // Clearing the flag after a failure means the next startScan tries to register the
                // receiver again, and stopScan won't unregister a receiver that was never added.
                receiverRegistered = false;
            }
        }

        if (leScanner == null) {
            // The scanner is cached after the first lookup; it is null while the adapter is off,
            // and that is reported as 1003.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                ConnectionDiagnostics.step("scan.fail", "1003 拿不到 BluetoothLeScanner");
                BleScanListener l = listener;
                if (l != null) l.onScanFailed(1003);
                return;
            }
        }

        scanning = true;
        ConnectionDiagnostics.step("scan.start", "BLE 扫描开始（LOW_LATENCY，同时已启经典发现）");

        // With no filters every advertisement is reported; a report delay of 0 delivers each
        // result at once instead of in batches.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        int prevTotal = com.pelverex.ai.util.BleScanProbe.scanCount;
        // Resets the shared probe counters so the statistics logged by stopScan cover only this
        // scan.
        com.pelverex.ai.util.BleScanProbe.scanStartTime = SystemClock.elapsedRealtime();
        com.pelverex.ai.util.BleScanProbe.scanCount = 0;
        com.pelverex.ai.util.BleScanProbe.aiMatchCount = 0;
        com.pelverex.ai.util.BleScanProbe.seenAddresses.clear();
        String probeMsg = "START mode=LOW_LATENCY"
                + " filters=null"
                + " sdk=" + Build.VERSION.SDK_INT + " model=" + Build.MODEL
                + " loc=" + (com.pelverex.ai.util.AppUtils.isLocationEnabled(act) ? 1 : 0)
                + " bt=" + (com.pelverex.ai.util.AppUtils.isBluetoothEnabled(act) ? 1 : 0);
        if (act != null) {
            // Each permission is checked in its own try so one failure leaves the others intact; 1
            // means granted and 0 means denied or unknown.
            int bScan = 0;
            try {
                bScan = paying.PermissionChecker.checkSelfPermission(act,
                        Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
            } catch (Exception ignored) {
            }
            int bConn = 0;
            try {
                bConn = paying.PermissionChecker.checkSelfPermission(act,
                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
            } catch (Exception ignored) {
            }
            int bLoc = 0;
            try {
                bLoc = paying.PermissionChecker.checkSelfPermission(act,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
            } catch (Exception ignored) {
            }
            probeMsg += " scan=" + bScan + " conn=" + bConn + " fineLoc=" + bLoc;
        }
        Log.i("ScanProbe", probeMsg);
        leScanner.startScan(null, settings, leScanCallback);
    }

    public final void stopScan() {
        ConnectionDiagnostics.step("scan.stop", BleScanner.this.scanning ? "" : "（本来就没在扫）");
        String stopWhy = scanning ? "stopScan" : "not-scanning";
        // Elapsed time is 0 when no scan has ever started. The rate is results per second: 300
        // results over 15000 ms gives 20.0/s.
        long el = com.pelverex.ai.util.BleScanProbe.scanStartTime == 0 ? 0L
                : SystemClock.elapsedRealtime() - com.pelverex.ai.util.BleScanProbe.scanStartTime;
        double rate = el > 0 ? (com.pelverex.ai.util.BleScanProbe.scanCount * 1000.0 / el) : 0.0;
        Log.i("ScanProbe", String.format(Locale.US,
                "STOP(%s) total=%d unique=%d aiHint=%d elapsed=%dms %.1f/s",
                stopWhy, com.pelverex.ai.util.BleScanProbe.scanCount,
                com.pelverex.ai.util.BleScanProbe.seenAddresses.size(), com.pelverex.ai.util.BleScanProbe.aiMatchCount, el, rate));
        // The LE scan is stopped only when one is running, and the flag is cleared so a second
        // stopScan won't stop it again.
        if (scanning && leScanner != null) {

            try {
                leScanner.stopScan(leScanCallback);
            } catch (Exception ignored) {
            }
            scanning = false;
        }
        // Discovery is cancelled whether or not scanning was set, because startScan may have
        // started discovery before the LE scanner lookup failed.
        if (bluetoothAdapter != null) {
            try {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            } catch (Exception ignored) {
            }
        }
        // Unregistering a receiver that isn't registered throws, so the flag guards the call and
        // any remaining exception is ignored.
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(discoveryReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        BleScanListener l = listener;
        // The listener is told the scan stopped on every call, even when nothing was running.
        if (l != null) l.onScanStopped();
    }

}
