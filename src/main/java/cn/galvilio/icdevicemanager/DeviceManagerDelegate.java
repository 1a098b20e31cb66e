/*
 * Project device-manager delegate of the SDK: the events the manager reports to its bridge.
 */
package cn.galvilio.icdevicemanager;

import icdevice.BleState2;
import icinfo.BleDevice2;

public interface DeviceManagerDelegate {

    void onInitFinish(boolean success);

    void onBleState(BleState2 state);

    void onReceiveRSSI(BleDevice2 device, int rssi);
}
