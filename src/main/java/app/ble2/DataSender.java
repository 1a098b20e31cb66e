/*
 * Sends a byte array to one characteristic of a service.
 */
package app.ble2;

import java.util.UUID;

public interface DataSender {
    void sendData(UUID service, UUID characteristic, byte[] data);
}
