/*
 * Queued job that writes the notification or indication enable value into one descriptor of a
 * characteristic, looking the descriptor up by the UUID held in uuidSource.
 */
package device.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import base.ServiceUdid;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.core.tools.PendingTask;

import java.util.UUID;

public final class DescriptorWriteTask extends PendingTask {

    public final BluetoothGattCharacteristic characteristic;
    public final ServiceUdid uuidSource;
    public final boolean indication;
    public final BluetoothGatt gatt;

    public DescriptorWriteTask(BluetoothGattCharacteristic characteristic, ServiceUdid uuidSource, boolean bl, BluetoothGatt gatt) {
        this.characteristic = characteristic;
        this.uuidSource = uuidSource;
        this.indication = bl;
        this.gatt = gatt;
    }

    @Override
    public void execute() {
        UUID uuid = this.uuidSource.uuid;
        // getDescriptor returns null when the characteristic has no descriptor with this UUID, and
        // the next line then throws NullPointerException.
        BluetoothGattDescriptor bluetoothGattDescriptor = this.characteristic.getDescriptor(uuid);
        // When indication is true, ENABLE_INDICATION_VALUE is written; when it is false,
        // ENABLE_NOTIFICATION_VALUE is written.
        bluetoothGattDescriptor.setValue(
            this.indication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // writeDescriptor returns at once and reports completion through the GATT callback, so
        // code that runs right after this task cannot assume the write has finished.
        this.gatt.writeDescriptor(bluetoothGattDescriptor);

        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
    }
}
