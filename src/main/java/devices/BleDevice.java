/*
 * A BLE device known by its MAC address; two devices with the same address are equal.
 */
package devices;

import java.util.Objects;

public class BleDevice {
    public String mac;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof BleDevice && Objects.equals(mac, ((BleDevice) o).mac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mac);
    }
}
