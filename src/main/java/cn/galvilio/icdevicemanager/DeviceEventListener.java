/*
 * Callback interface for everything a device manager reports: init completion, adapter state,
 * RSSI, device and node connection changes, heart rate, unit and mode changes, user info, Wi-Fi
 * setup results, upgrade progress, debug data, light settings and battery.
 */
package cn.galvilio.icdevicemanager;

import icinfo.BleDevice2;
import icinfo.UserProfile2;
import icdevice.BleState2;
import icdevice.ConfigWifiState;
import icdevice.DeviceConnectState;
import icdevice.KitchenScaleUnit;
import icdevice.RulerMeasureMode;
import icdevice.RulerUnit;
import icdevice.UpgradeStatus;
import icdevice.WeightUnit;

import java.util.List;

public interface DeviceEventListener extends DeviceManagerDelegate {
    void onReceiveRulerMeasureModeChanged(BleDevice2 device, RulerMeasureMode rulerMeasureMode);

    void onInitFinish(boolean success);

    void onBleState(BleState2 state);

    void onReceiveRSSI(BleDevice2 device, int rssi);

    void onDeviceConnectionChanged(BleDevice2 device, DeviceConnectState connectState);

    /**
     * Adds an int node id alongside the device, separate from onDeviceConnectionChanged.
     */
    void onNodeConnectionChanged(BleDevice2 device, int nodeId, DeviceConnectState connectState);

    void onReceiveHR(BleDevice2 device, int hr);

    void onReceiveRulerUnitChanged(BleDevice2 device, RulerUnit rulerUnit);

    void onReceiveKitchenScaleUnitChanged(BleDevice2 device, KitchenScaleUnit kitchenScaleUnit);

    void onReceiveWeightUnitChanged(BleDevice2 device, WeightUnit weightUnit);

    void onReceiveUserInfoList(BleDevice2 device, List userList);

    void onReceiveUserInfo(BleDevice2 device, UserProfile2 userProfile);

    void onReceiveConfigWifiResult(BleDevice2 device, ConfigWifiState configWifiState);

    void onReceiveUpgradePercent(BleDevice2 device, UpgradeStatus upgradeStatus, int percent);

    void onReceiveDebugData(BleDevice2 device, int nodeId, Object kitchenScaleDebugData);

    void onReceiveDeviceLightSetting(BleDevice2 device, Object kitchenScaleLightSetting);

    /**
     * The node id arrives as Object, so implementations must cast it.
     */
    void onReceiveBattery(BleDevice2 device, int battery, Object nodeId);
}
