/*
 * A request about one device, named by its address.
 */
package requestdata;

import hub.EventHub;

public class DeviceReport extends EventHub {
    public String address;
}
