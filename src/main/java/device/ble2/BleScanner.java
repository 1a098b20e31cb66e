/*
 * Runs BLE scanning through a single shared instance created when the class loads. The constructor
 * registers a receiver for adapter state changes and, three seconds later, posts a BleStateTask
 * that publishes the current on/off state. startScan2 checks permissions, schedules a BleStateTask
 * that calls stopScan2 once the configured scan time has passed, and starts an unfiltered
 * low-latency scan whose results go to the shared BleScanCallback. A failure while starting or
 * stopping is published through Notify as Bluetooth off.
 */
package device.ble2;

import android.content.pm.PackageManager;
import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.BleState;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.receivers.BleStateReceiver;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.core.tools.DispatcherHolder;
import com.melnovel.melnovel.core.tools.ThreadDispatcher;

import app.callbacks.BackgroundTask;

import paying.PermissionChecker;

public final class BleScanner {

    public BleScanner() {
        // 检测蓝牙
        BleStateReceiver bleStateReceiver = new BleStateReceiver();
        this.scanCallback = new device.ble2.BleScanCallback();
        {
            // Only adapter state-change broadcasts reach the receiver, and it is registered on the
            // Melnovel context.
            IntentFilter intentFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            Melnovel.getSingle().getContext().registerReceiver(bleStateReceiver, intentFilter);

            ThreadDispatcher dispatcher = DispatcherHolder.DISPATCHER;
            BleStateTask stateTask = new device.ble2.BleStateTask(this, 0);
            Handler handler = dispatcher.workerHandler;
            // If the dispatcher has no handler yet, the initial state notice is skipped rather
            // than queued.
            if (handler != null) {
                handler.postDelayed(stateTask, 3 * 1000L);
            }
        }
    }

    /**
     * Created during class initialization, so the Melnovel context must already be available the
     * first time this class is touched.
     */
    public static final BleScanner instance = new BleScanner();
    /**
     * The same callback object must be passed to both startScan and stopScan, because Android
     * identifies a running scan by its callback.
     */
    public final device.ble2.BleScanCallback scanCallback;
    public BluetoothManager bluetoothManager;

    public final java.util.concurrent.atomic.AtomicBoolean scanning = new java.util.concurrent.atomic.AtomicBoolean(false);

    @SuppressLint("MissingPermission")
    public void startScan2() {
        // On API 29 and below the scan also needs fine location and the legacy BLUETOOTH
        // permission. A check result other than 0 for either one ends the call without scanning.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // 兼容 中低版本权限申请
            if (PermissionChecker.checkPermission(Melnovel.getSingle().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkPermission(Melnovel.getSingle().getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                int logLevel = CoreConfig.logLevel;
                boolean logOpen = Melnovel.getSingle().logConfig.open;
                return;
            }
        }

        // While the scanning flag is set, a second start does nothing.
        if (!scanning.compareAndSet(false, true)) {
            int logLevel = CoreConfig.logLevel;
            boolean logOpen = Melnovel.getSingle().logConfig.open;
            return;
        }

        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;

        // stop the scan once the configured scan time (seconds) has passed
        DispatcherHolder.DISPATCHER.postDelayed(new BackgroundTask(19),
            Melnovel.getSingle().bleConfig.getScanTimer() * 1000,
            new device.ble2.BleStateTask(this, 1)
        );

        // A report delay of 0 hands every result straight to onScanResult, and
        // MATCH_NUM_ONE_ADVERTISEMENT reports a device after a single advertisement. The stop task
        // above waits scanTimer × 1000 ms, so a scan timer of 10 gives 10000 ms.
        ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0L).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .build();

        try {
            // Null filters scan for every device, leaving name filtering to BleScanCallback.
            // getBluetoothLeScanner returns null when Bluetooth is off, and the resulting
            // exception lands in the catch, which publishes Bluetooth off.
            getBluetoothManager().getAdapter().getBluetoothLeScanner().startScan(null, scanSettings, scanCallback);
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            boolean errorLogOpen = Melnovel.getSingle().logConfig.open;
            NotifyResp notifyResp = new NotifyResp(NotifyType.bleState, BleState.off);
            Notify.getSingle().onNext(notifyResp);
        }
    }

    @SuppressLint("MissingPermission")
    public void stopScan2() {
        // The flag is cleared before the permission check, so it is reset even when the stop call
        // is skipped.
        scanning.set(false);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (PermissionChecker.checkPermission(Melnovel.getSingle().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkPermission(Melnovel.getSingle().getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                int logLevel = CoreConfig.logLevel;
                boolean logOpen = Melnovel.getSingle().logConfig.open;
                return;
            }
        }

        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;

        try {
            getBluetoothManager().getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            boolean errorLogOpen = Melnovel.getSingle().logConfig.open;
            NotifyResp notifyResp = new NotifyResp(NotifyType.bleState, BleState.off);
            Notify.getSingle().onNext(notifyResp);
        }
    }

    /**
     * Fetches the system BluetoothManager on first use and caches it in the field. There is no
     * locking, so two first calls may both fetch it.
     */
    public BluetoothManager getBluetoothManager() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) Melnovel.getSingle().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }
}
