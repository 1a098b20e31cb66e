/*
 * Receives BLE device events: discovery, connection, disconnection, errors, status text, and data
 * delivered as a string, an object and raw bytes.
 */
package com.pelverex.ai.service;

import com.melnovel.melnovel.protocols.ble.BleDevice;

public interface BleDeviceCallback {
    void onDataReceived(String str, Object obj, byte[] bArr);

    void onDeviceConnected(BleDevice bleDevice);

    void onDeviceFound(BleDevice bleDevice);

    void onDisconnected();

    void onError(String str);

    void onStatus(String str);
}
