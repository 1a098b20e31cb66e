/*
 * A BLE task of one kind, held by the sender that created it.
 */
package app.ble;

public final class BleTask {
    public final int kind;

    public BleTask(int kind) {
        this.kind = kind;
    }
}
