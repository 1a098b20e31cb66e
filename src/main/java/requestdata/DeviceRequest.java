/*
 * A request about several devices, keyed by their addresses.
 */
package requestdata;

import hub.EventHub;

import java.util.HashMap;

public class DeviceRequest extends EventHub {
    public final HashMap entries = new HashMap();
}
