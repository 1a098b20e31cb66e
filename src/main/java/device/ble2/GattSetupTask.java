/*
 * Queued job that starts one GATT setup step on a connection: action 0 discovers services, and any
 * other value requests an MTU of 512.
 */
package device.ble2;

import android.bluetooth.BluetoothGatt;

import com.melnovel.melnovel.core.tools.PendingTask;

public final class GattSetupTask extends PendingTask {

    public final int action;
    public final BluetoothGatt gatt;

    public GattSetupTask(BluetoothGatt gatt, int action) {
        this.action = action;
        this.gatt = gatt;
    }

    @Override
    public void execute() {
        switch (action) {
            case 0: {
                // Both calls only start the operation, and their results arrive later through the
                // GATT callback.
                gatt.discoverServices();
                break;
            }
            default: {
                gatt.requestMtu(512);
                break;
            }
        }
    }
}
