/*
 * A platform's hooks into the BLE link of its devices: connection changes, services, RSSI, MTU,
 * notification switches and incoming data. Every hook has a default that does nothing (a change
 * of connection is accepted, no automatic reconnect). The alpha overloads are the same hooks
 * under their short names; each hands over to its named hook. DEFAULT, STANDARD and c0 are
 * platforms' plain instances.
 */
package ble;

import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.List;
import java.util.UUID;

public interface BleInterface {
    BleInterface DEFAULT = new BleInterface() { };
    BleInterface STANDARD = new BleInterface() { };
    BleInterface c0 = new BleInterface() { };

    default boolean isAutoReconnect() {
        return false;
    }

    /** Returns whether the change is accepted. */
    default boolean onConnectStateChanged(BleDevice device, boolean connected) {
        return true;
    }

    default void onServices(BleDevice device, List services) {
    }

    default void onRssi(BleDevice device, int rssi, boolean success) {
    }

    default void onMtu(BleDevice device, int mtu) {
    }

    default void onEnabled(BleDevice device, UUID charId, boolean enabled) {
    }

    default void onNotify(BleDevice device, UUID serviceId, UUID charId, boolean success) {
    }

    default void onData(BleDevice device, UUID serviceId, UUID charId, byte[] value) {
    }

    default boolean alpha() {
        return isAutoReconnect();
    }

    default boolean alpha(BleDevice device, boolean connected) {
        return onConnectStateChanged(device, connected);
    }

    default void alpha(BleDevice device, List services) {
        onServices(device, services);
    }

    default void alpha(BleDevice device, int rssi, boolean success) {
        onRssi(device, rssi, success);
    }

    default void alpha(BleDevice device, int mtu) {
        onMtu(device, mtu);
    }

    default void alpha(BleDevice device, UUID charId, boolean enabled) {
        onEnabled(device, charId, enabled);
    }

    default void alpha(BleDevice device, UUID serviceId, UUID charId, boolean success) {
        onNotify(device, serviceId, charId, success);
    }

    default void alpha(BleDevice device, UUID serviceId, UUID charId, byte[] value) {
        onData(device, serviceId, charId, value);
    }
}
