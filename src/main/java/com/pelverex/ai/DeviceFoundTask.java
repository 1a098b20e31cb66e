/*
 * Records one scanned Bluetooth device into ConnectDeviceActivity's address sets and maps, then
 * posts DeviceFoundRunnable mode 1 to the UI thread. Flags computed by the caller (saved, classic,
 * low energy) decide which sets receive the address. For a device that is both classic and low
 * energy, it walks the scan record's advertising structures to find a MAC inside manufacturer data
 * and stores it in App as the screen-earphone classic MAC. A classic-only device stores its own
 * address there instead.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;

import com.pelverex.ai.service.App;

/** 连接设备：记录扫描发现的设备 Runnable */
public final class DeviceFoundTask implements Runnable {
    public final ConnectDeviceCallback owner;
    public final boolean isSaved;
    public final String address;
    public final boolean isClassic;
    public final boolean isLowEnergy;
    public final byte[] scanRecord;
    public final BluetoothDevice device;
    public final int rssi;
    public final String deviceName;
    public DeviceFoundTask(ConnectDeviceCallback o, boolean i, String a, boolean c, boolean l, byte[] sr, BluetoothDevice d, int rr, String str) { owner = o; isSaved = i; address = a; isClassic = c; isLowEnergy = l; scanRecord = sr; device = d; rssi = rr; deviceName = str; }
    @Override public final void run() {
        ConnectDeviceActivity activity = owner.activity;
        if (isSaved) { activity.earphoneAddresses.add(address); }
        if (isClassic) {
            activity.translatorAddresses.add(address);
            if (isLowEnergy) {
                activity.bleSpeakerAddresses.add(address);
                String interpreterMac = null;
                // At least a length byte and a type byte are needed before any structure can be
                // read.
                if (scanRecord != null && scanRecord.length >= 2) {
                    // 在厂商自定义数据（厂商ID 0xc512）中查找经典蓝牙 MAC 地址
                    for (int i = 0; i < scanRecord.length - 1; i++) {
                        // Each structure's length byte counts its type and data bytes, so the
                        // structure occupies fieldLen + 1 bytes. A zero length ends the scan.
                        int fieldLen = scanRecord[i] & 0xFF;
                        // i + fieldLen is the structure's last byte. If that lies past the array,
                        // parsing stops rather than reading out of range.
                        if (fieldLen == 0 || i + fieldLen >= scanRecord.length) break;
                        int fieldType = scanRecord[i + 1] & 0xFF;
                        // fieldLen >= 15 guarantees the structure reaches index i + 15, the last
                        // byte of the MAC read below.
                        if (fieldType == 0xFF && fieldLen >= 15) {
                            // The ID is little-endian: bytes 0x12 then 0xC5 give 0xC512.
                            int manufacturerId = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                            if (manufacturerId == 0xc512) {
                                // The MAC is taken from i + 10 to i + 15, after the length, type
                                // and two ID bytes and the six bytes at i + 4 to i + 9.
                                int macStart = i + 10;
                                if (macStart + 6 <= scanRecord.length) {
                                    StringBuilder macSb = new StringBuilder();
                                    for (int j = 0; j < 6; j++) {
                                        if (j > 0) macSb.append(':');
                                        // Bytes are written in record order as uppercase hex
                                        // joined by colons, for example "0A:1B:2C:3D:4E:5F".
                                        macSb.append(String.format("%02X", scanRecord[macStart + j] & 0xFF));
                                    }
                                    interpreterMac = macSb.toString();
                                    break;
                                }
                            }
                        } i += fieldLen;
                    }
                }
                // If no matching structure is found, the value already stored in App is left
                // unchanged.
                if (interpreterMac != null) { App.getInstance().setScreenEarphoneClassicMac(interpreterMac); }
            } else {
                activity.pendingAddresses.add(address);
                App.getInstance().setScreenEarphoneClassicMac(address);
            }
        }
        // Every device is stored here whatever its flags. A repeat sighting of the same address
        // overwrites the earlier device and RSSI.
        activity.bondedDevicesByAddress.put(address, device);
        activity.pairedRssiByAddress.put(address, rssi);
        // An empty or null name leaves any earlier name for this address in place.
        if (deviceName != null && !deviceName.isEmpty()) { activity.addressNameMap.put(address, deviceName);
        }
        activity.runOnUiThread(new ConnectDeviceRunnable(activity, 1));
    }
}
