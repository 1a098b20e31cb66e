/*
 * Queued job that switches the device's write characteristic between acknowledged and
 * unacknowledged writes.
 */
package device.ble2;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.core.tools.PendingTask;

public final class WriteTypeTask extends PendingTask {

    public final BleConnection connection;
    public final boolean withResponse;

    public WriteTypeTask(BleConnection connection, boolean withResponse) {
        this.connection = connection;
        this.withResponse = withResponse;
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic characteristic = this.connection.device.characteristic;
        // Skipped when no write characteristic has been found yet. The chosen type applies to
        // later writes on that same characteristic object.
        if (characteristic != null) {
            characteristic.setWriteType(this.withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }
}
