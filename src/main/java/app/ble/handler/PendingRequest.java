/*
 * A request waiting for the BLE adapter to be ready.
 */
package app.ble.handler;

public final class PendingRequest {
    public final Object request;

    public PendingRequest(Object request) {
        this.request = request;
    }
}
