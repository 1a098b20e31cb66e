/*
 * Process-wide device state: while ignoreUpdates is true the ECG observers drop dispatcher messages.
 */
package app.device;

public final class DeviceState {
    public static volatile boolean ignoreUpdates;

    private DeviceState() {
    }
}
