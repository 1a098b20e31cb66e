/*
 * The consumer of a device's ConsumerGuard: each event it lets through restarts the scan
 * (BleDevice.tick).
 */
package util;

import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.function.BiConsumer;

public final class AttrUtils implements BiConsumer<Integer, Integer> {
    @Override
    public void accept(Integer first, Integer second) {
        BleDevice.tick(first, second);
    }
}
