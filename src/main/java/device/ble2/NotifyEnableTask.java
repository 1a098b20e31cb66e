/*
 * Queued job that turns on local notification delivery for one characteristic, then reads the
 * device's data string along with the log settings.
 */
package device.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.core.tools.PendingTask;

public final class NotifyEnableTask extends PendingTask {

    public final BleConnection connection;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;

    public NotifyEnableTask(BleConnection connection, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.connection = connection;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public void execute() {
        // This only enables delivery on the phone side. The peripheral itself is switched on by a
        // descriptor write such as the one DescriptorWriteTask performs.
        this.gatt.setCharacteristicNotification(this.characteristic, true);

        String data = this.connection.device.localName;
        int logLevel = CoreConfig.logLevel;
        boolean logOpen = Melnovel.getSingle().logConfig.open;
    }
}
