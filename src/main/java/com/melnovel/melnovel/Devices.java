/*
 * Keeps the registry of BLE devices found by scanning or supplied as bound devices, plus a
 * separate list of Wi-Fi devices, all behind a single shared instance. Every BLE device sits in
 * one map keyed by its upper-cased MAC, and a separate ordered set of MACs marks which of them are
 * bound, so the "bound" and "search" lists are both derived from the same map on each call. Every
 * change to the BLE registry publishes the recomputed lists through Notify, and binding or
 * re-initialising also connects or disconnects the bound devices.
 */
package com.melnovel.melnovel;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.AdvertisementData;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.melnovel.melnovel.protocols.wifi.WifiDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Devices {

    public Devices() {
    }

    public static final Devices INSTANCE = new Devices();

    public static Devices getSingle() {
        return INSTANCE;
    }

    /**
     * Holds both bound and merely scanned devices under upper-cased MAC keys; insertion order is
     * kept, so both derived lists come out in the order devices were added.
     */
    public final LinkedHashMap<String, BleDevice> devices = new LinkedHashMap<>();
    /**
     * Membership here is the only thing that separates a bound device from a search result in the
     * map above.
     */
    public final LinkedHashSet<String> bindMacs = new LinkedHashSet<>();
    public List<WifiDevice> wifiDevices = new ArrayList<>();


    /**
     * Lookup is case-insensitive because keys are stored upper-cased, e.g. "aa:bb" finds the entry
     * stored as "AA:BB".
     */
    public BleDevice getDeviceWithMac(String mac) {
        if (mac == null) return null;
        return devices.get(mac.toUpperCase());
    }

    /**
     * Never returns null; an unknown SSID yields a fresh WifiDevice that is not added to
     * wifiDevices, and a null SSID yields one built from an empty string.
     */
    public WifiDevice getDeviceWithSSID(String SSID) {
        if (SSID == null) return new WifiDevice("");
        for (WifiDevice wifi : wifiDevices) {
            if (SSID.equals(wifi.SSID)) {
                return wifi;
            }
        }
        return new WifiDevice(SSID);
    }

    public void initWifiDevices(List<WifiDevice> wifiDevices) {
        this.wifiDevices = wifiDevices == null ? new ArrayList<>() : wifiDevices;
    }

    /**
     * Disconnecting the old bound devices must happen before the clear, since afterwards bindMacs
     * is empty and allAction could no longer reach them. A device with a null MAC is stored under
     * the empty-string key.
     */
    public void initDevices(List<BleDevice> bleDevices) {

        if (!Melnovel.getSingle().verifyOk()) return;
        allAction(false);
        devices.clear();
        bindMacs.clear();

        if (bleDevices != null) {
            for (BleDevice bd : bleDevices) {
                String mac = bd.getMac();
                String macUpperCase = mac == null ? "" : mac.toUpperCase();
                devices.put(macUpperCase, bd);
                bindMacs.add(macUpperCase);
            }
        }
        allAction(true);
        notifyBindDevices();
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.searchDevices, searchDevices()));
    }

    /**
     * Overwrites any scanned entry with the same MAC, so the device moves from the search list to
     * the bound list without being connected here.
     */
    public void addedBindDevice(BleDevice bleDevice) {
        String mac = bleDevice.getMac();
        String macUpperCase = mac == null ? "" : mac.toUpperCase();
        devices.put(macUpperCase, bleDevice);
        bindMacs.add(macUpperCase);
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.searchDevices, searchDevices()));
        notifyBindDevices();
    }

    /**
     * Already known MACs, bound or scanned, are ignored, so the first advertisement data seen for
     * a device is the one kept.
     */
    public void addSearchDevice(ScanResult scanResult) {
        BluetoothDevice device = scanResult.getDevice();

        String mac = device.getAddress();
        String macUpperCase = mac == null ? "" : mac.toUpperCase();
        if (devices.containsKey(macUpperCase)) return;

        AdvertisementData advData = new AdvertisementData(scanResult);
        BleDevice bleDevice = new BleDevice(device, advData);

        devices.put(macUpperCase, bleDevice);
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.searchDevices, searchDevices()));
    }

    /**
     * The device is disconnected and unbound but stays in the map, so it reappears in the next
     * search list; an unknown MAC still triggers both notifications.
     */
    public void delWithMac(String mac) {
        String macUpperCase = mac == null ? "" : mac.toUpperCase();
        BleDevice bleDevice = devices.get(macUpperCase);
        if (bleDevice != null) {
            bleDevice.disConnect();
            bindMacs.remove(macUpperCase);
        }
        notifyBindDevices();
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.searchDevices, searchDevices()));
    }

    public void notifyBindDevices() {
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.bindDevices, bindDevices()));
    }

    /**
     * Does nothing when no device is bound; MACs with no matching device are skipped.
     */
    @SuppressLint({"MissingPermission"})
    public void allAction(boolean enable) {
        if (bindMacs.isEmpty()) return;

        Thread.currentThread().getName();
        int mode = CoreConfig.mode;
        boolean state = Melnovel.getSingle().logConfig.open;
        for (String mac : bindMacs) {
            BleDevice bleDevice = devices.get(mac);
            if (bleDevice == null) continue;
            if (enable) {
                bleDevice.connect();
            } else {
                bleDevice.disConnect();
            }
        }
    }

    /**
     * Built fresh on each call as every mapped device whose MAC is not bound.
     */
    public List<BleDevice> searchDevices() {
        List<BleDevice> bleDevices = new ArrayList<>();
        for (Map.Entry<String, BleDevice> entry : devices.entrySet()) {
            if (!bindMacs.contains(entry.getKey())) {
                bleDevices.add(entry.getValue());
            }
        }
        return bleDevices;
    }

    /**
     * Follows bindMacs order and skips MACs that have no entry in the map.
     */
    public List<BleDevice> bindDevices() {
        List<BleDevice> bleDevices = new ArrayList<>();
        for (String mac : bindMacs) {
            BleDevice bleDevice = devices.get(mac);
            if (bleDevice != null) {
                bleDevices.add(bleDevice);
            }
        }
        return bleDevices;
    }
}
