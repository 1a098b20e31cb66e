/*
 * A device-manager result delivered to the bridge on the main thread. Code 20: the device has no
 * BLE, so the SDK's init ends unsuccessfully.
 */
package bridgetasks;

import com.melnovel.melnovel.platforms.welland.ICBleBridge;

public final class BridgeTask implements Runnable {
    public final ICBleBridge bridge;
    public final int code;

    public BridgeTask(ICBleBridge bridge, int code) {
        this.bridge = bridge;
        this.code = code;
    }

    @Override
    public void run() {
        if (bridge != null && code == 20) {
            bridge.onInitFinish(false);
        }
    }
}
