/*
 * Abstract base for BLE managers that holds an Android Context and a BleDelegate. initBluetooth
 * sets the delegate and deInit clears it to null. Subclasses must supply startScan; stopping
 * scans, advertising, disconnecting, closing GATT and reading RSSI do nothing unless overridden.
 */
package cn.galvilio.icdevicemanager;

import android.content.Context;
import android.os.ParcelUuid;

import java.util.List;

public abstract class BaseBleManager {
    protected Context _context;
    protected BleDelegate _bleDelegate;

    public BaseBleManager(Context context) {
        this._context = context;
    }

    public void setContext(Context context) {
        this._context = context;
    }

    public void initBluetooth(BleDelegate delegate) {
        this._bleDelegate = delegate;
    }

    public void deInit() {
        this._bleDelegate = null;
    }

    /** The delegate events are reported to (null before initBluetooth and after deInit). */
    public BleDelegate getDelegate() {
        return _bleDelegate;
    }

    public void setDelegate(BleDelegate delegate) {
        this._bleDelegate = delegate;
    }

    public abstract void startScan(List filters);

    public void stopScan() {
    }

    public void startAdvertising(List<ParcelUuid> serviceUuids) {
    }

    public void stopAdvertising() {
    }

    public void disConnnect(String macAddress) {
    }

    public void closeGatt(String macAddress) {
    }

    public void readRSSI(String macAddress) {
    }
}
