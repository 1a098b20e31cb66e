/*
 * Deferred callback that, when invoked, passes a device's battery level and node id, boxed as
 * Integer, to the bridge's onReceiveBattery.
 */
package cn.galvilio.icdevicemanager;

import app.logging.Callback2;
import icinfo.BleDevice2;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;

public final class BatteryTask implements Callback2 {
    public final int kind;
    public final ICBleBridge bridge;
    public final BleDevice2 device;
    public final int battery;
    public final int nodeId;

    public BatteryTask(ICBleBridge cb, BleDevice2 dev, int battery, int nodeId, int kind) {
        this.kind = kind;
        this.bridge = cb;
        this.device = dev;
        this.battery = battery;
        this.nodeId = nodeId;
    }

    @Override
    public void invoke() {
        // Both kinds make the identical call, so kind only records which message type created the
        // task.
        switch (this.kind) {
            case 0:
                Integer v = nodeId;
                bridge.onReceiveBattery(device, battery, v);
                return;
            default:
                Integer value = nodeId;
                bridge.onReceiveBattery(device, battery, value);
                return;
        }
    }
}
