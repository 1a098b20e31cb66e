/*
 * A request about several devices, keyed by their addresses; an empty request covers all devices.
 */
package requestdata;

import hub.EventHub;

import java.util.HashMap;
import java.util.List;

public class DeviceRequest extends EventHub {
    public final HashMap entries = new HashMap();

    /**
     * Replaces the devices of the request with the given addresses.
     */
    public void setItems(List items) {
        entries.clear();
        for (Object item : items) {
            entries.put(String.valueOf(item), item);
        }
    }
}
