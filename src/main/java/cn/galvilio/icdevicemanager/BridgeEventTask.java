/*
 * Deferred callback that, when invoked, forwards one event to an ICBleBridge, chosen by kind,
 * using the device and one int captured at construction. The int is a node id for kinds 0 and 1, a
 * battery level for kinds 2 and 3, and a heart rate for any other kind, matching how
 * ManagerEventListener builds these tasks.
 */
package cn.galvilio.icdevicemanager;

import app.logging.Callback2;
import icinfo.BleDevice2;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import icdevice.DeviceConnectState;

public final class BridgeEventTask implements Callback2 {
    public final int kind;
    public final ICBleBridge bridge;
    public final BleDevice2 device;
    public final int value;

    public BridgeEventTask(ICBleBridge cb, BleDevice2 params, int expectedId, int tag) {
        this.kind = tag;
        this.bridge = cb;
        this.device = params;
        this.value = expectedId;
    }

    @Override
    public void invoke() {
        // Kinds 0 and 1 report the node as connected or disconnected.
        switch (this.kind) {
            case 0:
                DeviceConnectState state = DeviceConnectState.ICDeviceConnectStateConnected;
                ICBleBridge callback = bridge;
                BleDevice2 params = device;
                int expectedId = value;
                callback.onNodeConnectionChanged(params, expectedId, state);
                return;
            case 1:
                DeviceConnectState state1 = DeviceConnectState.ICDeviceConnectStateDisconnected;
                ICBleBridge callback1 = bridge;
                BleDevice2 params1 = device;
                int expectedId1 = value;
                callback1.onNodeConnectionChanged(params1, expectedId1, state1);
                return;
            // Kinds 2 and 3 make the same battery call, always with 0 as the node argument.
            case 2:
                Integer para = 0;
                ICBleBridge callback2Cb = bridge;
                BleDevice2 params2 = device;
                int expectedId2 = value;
                callback2Cb.onReceiveBattery(params2, expectedId2, para);
                return;
            case 3:
                Integer para1 = 0;
                ICBleBridge icBleBridge = bridge;
                BleDevice2 params3 = device;
                int expectedId3 = value;
                icBleBridge.onReceiveBattery(params3, expectedId3, para1);
                return;
            // Any other kind reports a heart rate.
            default:
                bridge.onReceiveHR(device, value);
                return;
        }
    }
}
