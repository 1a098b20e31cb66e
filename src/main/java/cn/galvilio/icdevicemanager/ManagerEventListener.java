/*
 * Turns incoming events into state changes on the DeviceManager and into callbacks posted to the
 * main thread. mode picks the payload shape: 0 expects a SegmentState carrying adapter state, and
 * any other value expects a DeviceMessage about one device. Both paths map the raw type through
 * MessageCodeMapper.ordinal and switch on the result. The listener shares bleState, sdkReady,
 * connectedMacs and deviceSettings with the manager. Most callbacks go through postIfReady, so
 * they are dropped while no bridge is set.
 */
package cn.galvilio.icdevicemanager;

import app.core.TaskHolder;
import app.dispatch2.MultiCallback;
import app.dispatch2.TaggedHolder;
import app.imagerec.ImageRecognitionBleHandler;
import app.logging.LogUtil;
import icinfo.BleDevice2;
import icinfo.UserProfile2;
import events.BaseSegment;
import events.EventListener2;
import payloads.BleStatePayload;
import payloads.DisconnectPayload;
import messages.DeviceMessage;
import L4.ComponentHolder;
import icdevice.AddDeviceCallBackCode;
import icdevice.AddDeviceCallback;
import icdevice.BleState2;
import icdevice.ConfigWifiState;
import icdevice.RemoveDeviceCallBackCode;
import icdevice.RemoveDeviceCallback;
import icdevice.RulerMeasureMode;
import icdevice.RulerUnit;
import icdevice.UpgradeStatus;
import icdevice.WeightUnit;
import upgrade.UpgradePercentTask;
import refreshReviews.MessageCodeMapper;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.service.WorkerHolder;
import sytafen.retrofit2.MultiCallbackHolder;
import subtitle.model.SegmentState;

import java.util.List;
import java.util.Map;

public final class ManagerEventListener implements EventListener2 {
    /**
     * 0 selects the adapter state path; every other value selects the device message path.
     */
    public final int mode;
    public final DeviceManager manager;

    public ManagerEventListener(DeviceManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public void handleEvent(BaseSegment segment) {
        switch (this.mode) {
            case 0:
                SegmentState state = (SegmentState) segment;
                DeviceManager deviceManager = manager;
                ICBleBridge bridge = deviceManager.bridge;
                // Code 0 carries a BleStatePayload; any nonzero code returns without touching the
                // manager.
                int messageCode = MessageCodeMapper.ordinal(state.index);
                if (messageCode != 0) {
                    if (messageCode == 1) {
                        DisconnectPayload disconnectPayload = (DisconnectPayload) state.track;
                        return;
                    }
                    return;
                }
                BleStatePayload payload = (BleStatePayload) state.track;
                BleState2 oldValue = deviceManager.bleState;
                BleState2 newValue = payload.bleState;
                // Only a real change is acted on, so repeated reports of the same state post
                // nothing.
                if (oldValue != newValue) {
                    deviceManager.bleState = newValue;
                    // Leaving the powered-on state forgets every connected MAC. After power
                    // returns, each device's next connect event therefore passes the membership
                    // check in the connect branch and is reported again.
                    if (newValue != BleState2.ICBleStatePoweredOn) {
                        deviceManager.connectedMacs.clear();
                    }
                    // sdkReady flips once, on the first state change, so the init-finished handler
                    // is posted only one time per manager.
                    if (!deviceManager.sdkReady) {
                        LogUtil.logInfo("ICDMGR", "callback sdk init state=1");
                        deviceManager.sdkReady = true;
                        WorkerHolder.getInstance().postToMain(new ImageRecognitionBleHandler(bridge, 22));
                    }
                    LogUtil.logInfo("ICDMGR", "callback ble state=%s", deviceManager.bleState);
                    // Posted straight through WorkerHolder rather than postIfReady, so it goes out
                    // whether or not a bridge is set.
                    WorkerHolder.getInstance().postToMain(new MultiCallbackHolder(deviceManager, false, bridge, 16));
                    return;
                }
                return;
            default:
                // Device path: the message names one device, and the shape of its data depends on
                // the mapped code.
                DeviceMessage message = (DeviceMessage) segment;
                DeviceManager deviceManager1 = manager;
                BleDevice2 params = message.device;
                ICBleBridge icBleBridge = deviceManager1.bridge;
                // Code 0 is handled in the else branch as a connect event. The switch covers
                // disconnect, data, add or remove results and the remaining codes.
                int messageCode1 = MessageCodeMapper.ordinal(message.type);
                if (messageCode1 != 0) {
                    switch (messageCode1) {
                        case 1:
                            // Non-null data means a node-level disconnect. The map must hold an
                            // Integer under nodeId, or unboxing throws NullPointerException, and
                            // kind 1 reports the node as disconnected.
                            Object connectionData = message.data;
                            if (connectionData != null) {
                                Map map = (Map) connectionData;
                                int nodeId = ((Integer) map.get("nodeId")).intValue();
                                deviceManager1.postIfReady(new BridgeEventTask(icBleBridge, params, nodeId, 1));
                                return;
                            } else if (deviceManager1.connectedMacs.contains(params.macAddress)) {
                                deviceManager1.connectedMacs.remove(params.macAddress);
                                LogUtil.logInfo("ICDMGR", "callback %s disconnected", params.macAddress);
                                deviceManager1.postIfReady(new MultiCallbackHolder(icBleBridge, 17, params));
                                return;
                            } else {
                                return;
                            }
                        case 2:
                        case 3:
                        case 7:
                        default:
                            return;
                        case 4:
                            // Code 4 carries a map whose Integer under type picks the setting or
                            // reading. Non-map data is ignored, and null data breaks out to the
                            // final return.
                            ComponentHolder dataObj = message.data;
                            if (dataObj != null) {
                                if ((Object) dataObj instanceof Map) {
                                    Object values = (Map) (Object) dataObj;
                                    Object type = ((Map) values).get("type");
                                    // The weight unit and ruler unit branches both read the new
                                    // unit from this key.
                                    String method = "unit";
                                    int classIdx;
                                    switch (((Integer) type).intValue()) {
                                        case 1:
                                            int unit = ((Integer) ((Map) values).get(method)).intValue();
                                            WeightUnit weightUnit = null;

                                            // Unit codes 0 to 3 map to kg, lb, st and jin. Any
                                            // other code leaves weightUnit null, and that null is
                                            // still cached and posted. Example: unit 2 gives
                                            // ICWeightUnitSt.
                                            switch (unit) {
                                                case 1:
                                                    weightUnit = WeightUnit.ICWeightUnitLb;
                                                    break;
                                                case 2:
                                                    weightUnit = WeightUnit.ICWeightUnitSt;
                                                    break;
                                                case 3:
                                                    weightUnit = WeightUnit.ICWeightUnitJin;
                                                    break;
                                                case 0:
                                                    weightUnit = WeightUnit.ICWeightUnitKg;
                                            }

                                            classIdx = 15;
                                            // The setting is cached on the manager before posting,
                                            // so the cached value changes even when postIfReady
                                            // drops the callback.
                                            deviceManager1.deviceSettings.weightUnit = weightUnit;
                                            deviceManager1.postIfReady(new TaskHolder(icBleBridge, params, weightUnit, classIdx));
                                            break;
                                        case 2:
                                            // The ruler unit arrives as the enum object itself and
                                            // is cast, not converted from an int.
                                            RulerUnit rulerUnit = (RulerUnit) ((Map) values).get(method);
                                            deviceManager1.deviceSettings.rulerUnit = rulerUnit;
                                            deviceManager1.postIfReady(new TaskHolder(icBleBridge, params, rulerUnit, 16));
                                            break;
                                        case 3:
                                            // The measure mode is read from the mode key, not
                                            // unit, and is cached like the other settings.
                                            RulerMeasureMode rulerMeasureMode = (RulerMeasureMode) ((Map) values).get("mode");
                                            deviceManager1.deviceSettings.rulerMeasureMode = rulerMeasureMode;
                                            deviceManager1.postIfReady(new TaskHolder(icBleBridge, params, rulerMeasureMode, 17));
                                            break;
                                        // Types 4 and 7 share one path: kind 2 makes
                                        // BridgeEventTask call onReceiveBattery with node 0.
                                        case 4:
                                        case 7:
                                            int battery = ((Integer) ((Map) values).get("battery")).intValue();
                                            deviceManager1.postIfReady(new BridgeEventTask(icBleBridge, params, battery, 2));
                                            break;
                                        case 5:
                                            UpgradeStatus upgradeStatus = (UpgradeStatus) ((Map) values).get("status");
                                            int percent = ((Integer) ((Map) values).get("percent")).intValue();
                                            // This task is filled through its fields rather than a
                                            // constructor. status and percent come from keys of
                                            // the same names, and a missing percent throws on
                                            // unboxing.
                                            UpgradePercentTask upgradeTask = new UpgradePercentTask();
                                            upgradeTask.bridge = icBleBridge;
                                            upgradeTask.device = params;
                                            upgradeTask.status = upgradeStatus;
                                            upgradeTask.percent = percent;
                                            deviceManager1.postIfReady(upgradeTask);
                                            break;
                                        case 10:
                                            int wifiState = ((Integer) ((Map) values).get("state")).intValue();
                                            // Fail is the default, so any state outside 0 to 5 is
                                            // reported as a failure. Example: state 3 gives
                                            // ICConfigWifiStateWifiConnectFail.
                                            ConfigWifiState configWifiState = ConfigWifiState.ICConfigWifiStateFail;
                                            switch (wifiState) {
                                                case 0:
                                                    configWifiState = ConfigWifiState.ICConfigWifiStateSuccess;
                                                    break;
                                                case 1:
                                                    configWifiState = ConfigWifiState.ICConfigWifiStateWifiConnecting;
                                                    break;
                                                case 2:
                                                    configWifiState = ConfigWifiState.ICConfigWifiStateServerConnecting;
                                                    break;
                                                case 3:
                                                    configWifiState = ConfigWifiState.ICConfigWifiStateWifiConnectFail;
                                                    break;
                                                case 4:
                                                    configWifiState = ConfigWifiState.ICConfigWifiStateServerConnectFail;
                                                    break;
                                                case 5:
                                                    configWifiState = ConfigWifiState.ICConfigWifiStatePasswordFail;
                                                    break;
                                            }
                                            deviceManager1.postIfReady(new TaskHolder(icBleBridge, params, configWifiState, 18));
                                            break;
                                        case 6157:
                                            // The heart rate under hr becomes kind 4, which
                                            // BridgeEventTask sends to onReceiveHR.
                                            int heartRate = ((Integer) ((Map) values).get("hr")).intValue();
                                            deviceManager1.postIfReady(new BridgeEventTask(icBleBridge, params, heartRate, 4));
                                            break;
                                        case 65311:
                                            int nodeBattery = ((Integer) ((Map) values).get("battery")).intValue();
                                            // nodeId is optional here and defaults to 0; battery
                                            // is required.
                                            int nodeId = 0;
                                            if (((Map) values).containsKey("nodeId")) {
                                                nodeId = ((Integer) ((Map) values).get("nodeId")).intValue();
                                            }

                                            // Types 65311 and 65327 differ only in the BatteryTask
                                            // kind, and BatteryTask makes the same call for both.
                                            deviceManager1.postIfReady(new BatteryTask(icBleBridge, params, nodeBattery, nodeId, 0));
                                            break;
                                        case 65327:
                                            int batteryValue = ((Integer) ((Map) values).get("battery")).intValue();
                                            int batteryNodeId = 0;
                                            if (((Map) values).containsKey("nodeId")) {
                                                batteryNodeId = ((Integer) ((Map) values).get("nodeId")).intValue();
                                            }

                                            deviceManager1.postIfReady(new BatteryTask(icBleBridge, params, batteryValue, batteryNodeId, 1));
                                            break;
                                        case 11:
                                            int batteryLevel = ((Integer) ((Map) values).get("battery")).intValue();
                                            // Type 11 uses kind 3, which, like kind 2, reports the
                                            // battery with node 0.
                                            deviceManager1.postIfReady(new BridgeEventTask(icBleBridge, params, batteryLevel, 3));
                                            break;
                                        case 249:
                                            // All six keys must be present, because each Integer
                                            // is unboxed and a missing one throws
                                            // NullPointerException.
                                            int headType = ((Integer) ((Map) values).get("headType")).intValue();
                                            String nickName = (String) ((Map) values).get("nickName");
                                            int userNodeId = ((Integer) ((Map) values).get("nodeId")).intValue();
                                            int classNo = ((Integer) ((Map) values).get("class")).intValue();
                                            int grade = ((Integer) ((Map) values).get("grade")).intValue();
                                            int studentNo = ((Integer) ((Map) values).get("student_no")).intValue();
                                            // A node id of 65535 is replaced by 1, and any other
                                            // value is kept. Example: 65535 becomes 1, while 3
                                            // stays 3.
                                            int resolvedNodeId = userNodeId != 65535 ? userNodeId : 1;
                                            UserProfile2 userProfile = new UserProfile2();
                                            userProfile.headType = headType;
                                            userProfile.nickName = nickName;
                                            userProfile.nodeId = resolvedNodeId;
                                            userProfile.classNo = classNo;
                                            userProfile.grade = grade;
                                            userProfile.studentNo = studentNo;
                                            deviceManager1.postIfReady(new TaskHolder(icBleBridge, params, userProfile, 19));
                                            break;
                                        case 250:
                                            // The users list is cast and passed on as is; a
                                            // missing key gives null.
                                            List users = (List) ((Map) values).get("users");
                                            deviceManager1.postIfReady(new TaskHolder(icBleBridge, params, users, 20));
                                            break;
                                        case 223:
                                            // A missing lightSettingData key yields null, which is
                                            // still posted.
                                            Object lightSetting = ((Map) values).get("lightSettingData");
                                            deviceManager1.postIfReady(new TaskHolder(icBleBridge, params, lightSetting, 21));
                                            break;
                                        default:
                                            // Unlisted types at or above 1048576 forward their raw
                                            // data entry together with the type itself. Unlisted
                                            // types below that are dropped.
                                            if (((Integer) type).intValue() >= 1048576) {
                                                Object data = ((Map) values).get("data");
                                                deviceManager1.postIfReady(new ComponentHolder(icBleBridge, params, (Integer) type, data, 8));
                                            }
                                    }
                                }

                                return;
                            }
                            break;
                        // Code 5 reports an add result when addCallback is set, and otherwise a
                        // remove result when removeCallback is set; add wins if both are set.
                        // These go through DeviceManager.post rather than postIfReady, so they are
                        // posted even without a bridge.
                        case 5:
                            ComponentHolder dataObj1 = message.data;
                            if ((AddDeviceCallback) dataObj1.primary != null) {
                                LogUtil.logInfo("ICDMGR", "add device result, mac=%s, state=%s", params.macAddress, (AddDeviceCallBackCode) dataObj1.secondary);
                                DeviceManager.post(new MultiCallback(dataObj1, 17, params));
                            } else if ((RemoveDeviceCallback) dataObj1.tertiary != null) {
                                LogUtil.logInfo("ICDMGR", "remove device result, mac=%s, state=%s", params.macAddress, (RemoveDeviceCallBackCode) dataObj1.quaternary);
                                DeviceManager.post(new MultiCallbackHolder(dataObj1, 18, params));
                            }
                            return;
                        case 6:
                            Object unexpectedData = message.data;
                            // Non-null data raises ClassCastException here; null data leaves the
                            // switch and reaches the final return.
                            if (unexpectedData != null) {
                                throw new ClassCastException();
                            }
                            break;
                        case 8:
                            // Null data throws NullPointerException from getClass; any other value
                            // reaches the ClassCastException below.
                            message.data.getClass();
                            throw new ClassCastException();
                        case 9:
                            // Code 9 unboxes the data as an int and posts only for a device
                            // recorded as connected. For other devices, nothing is posted.
                            int value = (Integer) (Object) message.data;
                            if (deviceManager1.connectedMacs.contains(params.macAddress)) {
                                DeviceManager.post(new TaggedHolder(value, 5, deviceManager1, params, false));
                                return;
                            }
                    }
                } else {
                    // Code 0 is a connect event. Data present means a node connected; the node id
                    // is read from nodeId and reported with kind 0.
                    Object connectionData = message.data;
                    if (connectionData != null) {
                        Map map = (Map) connectionData;
                        int nodeId = ((Integer) map.get("nodeId")).intValue();
                        deviceManager1.postIfReady(new BridgeEventTask(icBleBridge, params, nodeId, 0));
                        return;
                    }

                    // A device connect is reported only the first time its MAC is seen, so
                    // duplicates post once. The MAC leaves the set on disconnect or when the
                    // adapter leaves the powered-on state.
                    if (!deviceManager1.connectedMacs.contains(params.macAddress)) {
                        LogUtil.logInfo("ICDMGR", "callback %s connected", params.macAddress);
                        deviceManager1.connectedMacs.add(params.macAddress);
                        deviceManager1.postIfReady(new MultiCallback(icBleBridge, 16, params));
                    }
                }
                return;
        }
    }
}
