/*
 * A client registered for a device's real-time values, with its listeners.
 */
package client;

public class DeviceClient {
    public final ListenerRefs listeners = new ListenerRefs();
}
