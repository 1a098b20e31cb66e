/*
 * What the BLE layer (BaseBleManager, ICBleBridge) reports to the device manager: adapter state,
 * found devices, received data and notification switches.
 */
package cn.galvilio.icdevicemanager;

import icdevice.BleState2;

import java.util.List;

public interface BleDelegate extends a_2 {
    void onBleStateChanged(BleState2 state);

    void onServicesDiscovered(String macAddress, String deviceName, List serviceUuids, byte[] scanRecord, int rssi);

    void onDataReceived(String identifier, String service, String characteristic, byte[] data);

    void onNotifyChanged(String identifier, String service, String characteristic, boolean result);

    void onNotificationStateUpdated(String identifier, String service, String characteristic, boolean state, boolean success);
}
