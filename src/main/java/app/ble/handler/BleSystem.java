/*
 * Wraps the Android Bluetooth adapter behind the BaseBleManager interface. initBluetooth obtains
 * the adapter and advertiser, registers a receiver for adapter state broadcasts and fetches the LE
 * scanner. onBleStateChanged fetches the scanner again through refreshBluetooth on every state
 * change. Scanning, advertising and RSSI reads go through that scanner, the advertiser and the
 * per-device GATT objects kept in gatts, keyed by MAC address. initBluetooth has to run first,
 * because most other calls use adapter, advertiser or leScanner without a null check. deInit
 * unregisters the receiver, stops the scan and clears the timeouts.
 */
package app.ble.handler;

import app.ble.BleGattCallback;
import app.ble.ScanCallbackAdapter;
import app.dispatch2.TaggedHolder;
import app.logging.LogUtil;
import app.logging.TimeoutEntry;
import app.receiver.DispatchingReceiver;
import cn.galvilio.icdevicemanager.BaseBleManager;
import cn.galvilio.icdevicemanager.BleDelegate;
import com.pelverex.ai.service.WorkerHolder;
import icdevice.BleState2;
import text.TextTruncator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class BleSystem extends BaseBleManager {
    public BluetoothAdapter adapter;
    public BluetoothLeAdvertiser advertiser;
    public BleAdvertiseCallback advertiseCallback;
    public BluetoothLeScanner leScanner;
    public ScanCallbackAdapter scanCallback;
    public DispatchingReceiver stateReceiver;
    /**
     * Open GATT connections keyed by MAC address string. closeGatt removes and closes an entry;
     * disConnnect and readRSSI use an entry but leave it in the map.
     */
    public HashMap gatts;
    /**
     * LockNotifier objects keyed by MAC address. disConnnect removes the entry for a device and
     * wakes waiters before it disconnects.
     */
    public HashMap pendingDisconnects;
    /**
     * Holds TimeoutEntry values, which deInit clears all at once.
     */
    public HashMap timeouts;

    // -------------------------------------------------------------------------
    // closeGatt -- close the GATT connection for a MAC address
    // -------------------------------------------------------------------------

    @Override
    public final void closeGatt(String macAddress) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so only
        // well-formed addresses reach the checks below.
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        if (device == null) {
            LogUtil.logDebug("ICBluetoothSystem", "close fail, device is null");
            return;
        }
        HashMap hashMap = gatts;
        if (!hashMap.containsKey(macAddress)) {
            LogUtil.logDebug("ICBluetoothSystem", "close fail, no this device");
            return;
        }
        // The entry is removed before close, so the map never keeps a closed GATT object, and a
        // second call for the same address only logs "no this device".
        BluetoothGatt gatt = (BluetoothGatt) hashMap.get(macAddress);
        hashMap.remove(macAddress);
        gatt.close();
    }

    // -------------------------------------------------------------------------
    // deInit -- teardown BLE manager, unregister receivers, stop scan, clear timeouts
    // -------------------------------------------------------------------------

    @Override
    public final void deInit() {
        // The base teardown runs first. The receiver is unregistered only when a context exists,
        // but the field is cleared either way, so a repeated deInit does not unregister twice.
        super.deInit();

        DispatchingReceiver receiver = stateReceiver;
        if (receiver != null) {
            android.content.Context ctx = _context;
            if (ctx != null) {
                ctx.unregisterReceiver(receiver);
            } else {
                LogUtil.logError("ICBluetoothSystem", "context is null, receiver can not unregister!!!!");
                android.util.Log.e("ICDeviceManagerSDK", "context is null, receiver can not unregister!!!!");
            }
            stateReceiver = null;
        }

        // Any exception here, including one from a null scanner when Bluetooth was off, is logged,
        // so teardown still goes on to clear the timeouts.
        try {
            leScanner.stopScan(scanCallback);
        } catch (Exception ex) {
            LogUtil.logError("ICBluetoothSystem", TextTruncator.appendError(ex, new StringBuilder("scan error, ")));
        }

        HashMap map = timeouts;
        try {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                TimeoutEntry entry = (TimeoutEntry) it.next();
            }
            timeouts.clear();
        } catch (Exception ex) {
            LogUtil.logError("ICBluetoothSystem", TextTruncator.appendError(ex, new StringBuilder("timeout clear error, ")));
        }
    }

    // -------------------------------------------------------------------------
    // disConnnect -- disconnect GATT for a MAC address
    // -------------------------------------------------------------------------

    @Override
    public final void disConnnect(String macAddress) {
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        if (device == null) {
            LogUtil.logDebug("ICBluetoothSystem", "disconnect fail, device is null");
        } else {
            HashMap hashMap = gatts;
            if (hashMap.containsKey(macAddress)) {
                BluetoothGatt gatt = (BluetoothGatt) hashMap.get(macAddress);
                try {
                    // The pending-disconnect entry for this address is removed and
                    // LockNotifier.wakeWaiters is called before the link is torn down. An
                    // exception in this step is printed and does not prevent the disconnect.
                    HashMap map = pendingDisconnects;
                    if (map.containsKey(macAddress)) {
                        LockNotifier lock = (LockNotifier) map.get(macAddress);
                        map.remove(macAddress);
                        lock.getClass();
                        LockNotifier.wakeWaiters();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This only disconnects. The GATT object stays in gatts, so closeGatt is still
                // needed to release it.
                gatt.disconnect();
            }
        }
    }

    /**
     * The delegate set by initBluetooth, or null before it and after deInit.
     */
    public static BleDelegate getBleDelegate(BleSystem bleSystem) {
        return bleSystem._bleDelegate;
    }

    // -------------------------------------------------------------------------
    // initBluetooth -- initialize BLE system, obtain adapter, register state receiver
    // -------------------------------------------------------------------------

    @Override
    public final void initBluetooth(BleDelegate delegate) {
        super.initBluetooth(delegate);

        // The receiver forwards adapter state broadcasts to this instance through its target
        // field. It is registered before the manager check, so it stays registered even when BLE
        // is unsupported, until deInit removes it.
        DispatchingReceiver receiver = new DispatchingReceiver();
        receiver.target = this;
        stateReceiver = receiver;
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
        _context.registerReceiver(stateReceiver, filter);

        Object managerObj = _context.getSystemService("bluetooth");
        BluetoothManager manager = (BluetoothManager) managerObj;
        // Without a BluetoothManager the method stops here. adapter stays null, and the
        // advertiser, the scanner and the initial state report are all skipped.
        if (manager == null) {
            LogUtil.logError("ICBluetoothSystem", "ble not support");
            android.util.Log.e("ICBluetoothSystem", "ble not support");
            return;
        }

        adapter = manager.getAdapter();
        // The advertiser is fetched only once and kept across later state changes, unlike the
        // scanner.
        if (advertiser == null) {
            advertiser = adapter.getBluetoothLeAdvertiser();
        }

        // The scanner can only be fetched after adapter is set. The state report then pushes the
        // current adapter state to the delegate and fetches the scanner once more.
        refreshBluetooth();
        onBleStateChanged(adapter.getState());
    }

    // -------------------------------------------------------------------------
    // onBleStateChanged -- called when BLE adapter state changes
    // -------------------------------------------------------------------------

    public final void onBleStateChanged(int state) {
        // Only STATE_ON maps to powered on. For example, state 12 (STATE_ON) gives
        // ICBleStatePoweredOn, while 10 (STATE_OFF), 11 (turning on) and 13 (turning off) all
        // report powered off.
        BleState2 bleState = BleState2.ICBleStatePoweredOff;
        if (BluetoothAdapter.STATE_ON == state) {
            bleState = BleState2.ICBleStatePoweredOn;
        }
        LogUtil.logInfo("ICBluetoothSystem", "ble state changed %d", state);
        BleDelegate delegate = _bleDelegate;
        if (delegate != null) {
            // The delegate is assumed to be a BleHandler. A null delegate, before initBluetooth or
            // after deInit, skips the report.
            BleHandler handler = (BleHandler) delegate;
            handler.onBleStateChanged(bleState);
        }
        // The scanner is fetched again after every state change, so it tracks whether Bluetooth is
        // now on.
        refreshBluetooth();
    }

    // -------------------------------------------------------------------------
    // refreshBluetooth -- reinitialize scanner and scan callback
    // -------------------------------------------------------------------------

    public final void refreshBluetooth() {
        android.util.Log.i("ICBluetoothSystem", "refresh bluetooth");
        // getBluetoothLeScanner returns null while Bluetooth is off, so leScanner can be null
        // after this. scanCallback is replaced by a new instance on every refresh.
        leScanner = adapter.getBluetoothLeScanner();
        scanCallback = new ScanCallbackAdapter(this, 3);
        new BleGattCallback(this, 3);
    }

    // -------------------------------------------------------------------------
    // readRSSI -- read RSSI for a connected device by MAC address
    // -------------------------------------------------------------------------

    @Override
    public final void readRSSI(String macAddress) {
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        if (device == null) {
            // An unknown device gets no RSSI read. Instead, a TaggedHolder carrying the handler,
            // the address and false is posted to the shared worker. The same happens below for a
            // device with no open GATT.
            BleHandler handler = (BleHandler) _bleDelegate;
            handler.getClass();
            WorkerHolder worker = WorkerHolder.getInstance();
            TaggedHolder handlerHolder = new TaggedHolder(0, 0xe, handler, macAddress, false);
            worker.postToWorker(handlerHolder);
        } else {
            HashMap hashMap = gatts;
            if (hashMap.containsKey(macAddress)) {
                BluetoothGatt gatt = (BluetoothGatt) hashMap.get(macAddress);
                // The RSSI value arrives later through the GATT callback, not as a return value.
                gatt.readRemoteRssi();
            } else {
                BleHandler handler = (BleHandler) _bleDelegate;
                handler.getClass();
                WorkerHolder worker = WorkerHolder.getInstance();
                TaggedHolder handlerHolder = new TaggedHolder(0, 0xe, handler, macAddress, false);
                worker.postToWorker(handlerHolder);
            }
        }
    }

    // -------------------------------------------------------------------------
    // startAdvertising -- start BLE advertising with provided service UUIDs
    // -------------------------------------------------------------------------

    @Override
    public final void startAdvertising(List uuids) {
        // Mode 2 is low latency and power level 3 is high. Timeout 0 keeps advertising running
        // until stopAdvertising, and the advertisement is not connectable.
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(2);
        settingsBuilder.setConnectable(false);
        settingsBuilder.setTimeout(0);
        settingsBuilder.setTxPowerLevel(3);
        AdvertiseSettings settings = settingsBuilder.build();

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.setIncludeDeviceName(false);
        dataBuilder.setIncludeTxPowerLevel(true);
        // Each list element must be a ParcelUuid. Every one is advertised as a service UUID
        // together with the transmit power level, without the device name.
        Iterator iter = uuids.iterator();
        while (iter.hasNext()) {
            ParcelUuid parcelUuid = (ParcelUuid) iter.next();
            dataBuilder.addServiceUuid(parcelUuid);
        }
        AdvertiseData data = dataBuilder.build();

        // A fresh callback is stored on every start, so stopAdvertising can pass that same object
        // to stop the advertisement.
        BleAdvertiseCallback callback = new BleAdvertiseCallback();
        advertiseCallback = callback;
        advertiser.startAdvertising(settings, data, callback);
    }

    // -------------------------------------------------------------------------
    // startScan -- start BLE scan with optional service UUID filters
    // serializedUuids is a List<String> of UUID strings
    // -------------------------------------------------------------------------

    @Override
    public final void startScan(List serializedUuids) {
        // Each string must be a valid UUID, or UUID.fromString throws IllegalArgumentException
        // before any scan starts. An empty list gives an empty array and so no filters.
        UUID[] uuids = new UUID[serializedUuids.size()];
        if (serializedUuids.size() > 0) {
            uuids = new UUID[serializedUuids.size()];
            for (int i = 0; i < serializedUuids.size(); i++) {
                String uuidStr = (String) serializedUuids.get(i);
                UUID parsed = UUID.fromString(uuidStr);
                uuids[i] = parsed;
            }
        }

        ArrayList filters = new ArrayList();
        // Builds one service-UUID filter per UUID, converting each to a ParcelUuid through its
        // string form.
        for (UUID uuid : uuids) {
            UUID u = uuid;
            ParcelUuid pu = ParcelUuid.fromString(u.toString());
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.setServiceUuid(pu);
            ScanFilter filter = filterBuilder.build();
            filters.add(filter);
        }

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        // Mode 2 is the low-latency scan mode.
        settingsBuilder.setScanMode(2);
        ScanSettings settings = settingsBuilder.build();
        // A failure to start, such as a null scanner while Bluetooth is off, is only logged at
        // info level. The caller gets no error.
        try {
            leScanner.startScan(filters, settings, scanCallback);
        } catch (Exception ex) {
            LogUtil.logInfo("ICBluetoothSystem", "start scan exception: " + ex.getLocalizedMessage());
        }
    }

    // -------------------------------------------------------------------------
    // stopAdvertising -- stop BLE advertising
    // -------------------------------------------------------------------------

    @Override
    public final void stopAdvertising() {
        // Does nothing if no advertiser was obtained. Otherwise the stored callback identifies the
        // advertisement to stop, and the field is then cleared.
        BluetoothLeAdvertiser adv = advertiser;
        if (adv != null) {
            adv.stopAdvertising(advertiseCallback);
            advertiseCallback = null;
        }
    }

    // -------------------------------------------------------------------------
    // stopScan -- stop BLE scanning
    // -------------------------------------------------------------------------

    @Override
    public final void stopScan() {
        super.stopScan();
        // refreshBluetooth finds no scanner while Bluetooth is off, and then no scan runs
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
    }

    /**
     * Only passes the context to the base class. Nothing Bluetooth-related happens until
     * initBluetooth.
     */
    public BleSystem(android.content.Context context) {
        super(context);
    }
}
