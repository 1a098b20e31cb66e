/*
 * Queued GATT job that either writes a packet to a BleDevice or reads one characteristic, chosen
 * by type. The two Object fields are reused: for writes, target is the BleDevice and data the
 * bytes; for reads, data is the BluetoothGatt and target the characteristic.
 */
package device.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.core.tools.PendingTask;
import com.melnovel.melnovel.protocols.ble.BleDevice;

public final class GattOperationTask extends PendingTask {

    public final Object target;
    public final Object data;
    public final int type;

    /**
     * Pass only type 0 or 1 here. Any other value sends execute into the read branch, whose casts
     * fail on these arguments.
     */
    public GattOperationTask(BleDevice target, byte[] packets, int type) {
        this.type = type;
        this.target = target;
        this.data = packets;
    }

    public GattOperationTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.type = 2;
        this.data = gatt;
        this.target = characteristic;
    }

    @Override
    public void execute() {
        switch (type) {
            case 0: {
                BleDevice.writeToFlag((BleDevice) this.target, (byte[]) this.data);
                break;
            }
            case 1: {
                BleDevice.writeToFlag((BleDevice) this.target, (byte[]) this.data);
                break;
            }
            default: {
                ((BluetoothGatt) this.data).readCharacteristic((BluetoothGattCharacteristic) this.target);
                int logLevel = CoreConfig.logLevel;
                boolean logOpen = Melnovel.getSingle().logConfig.open;
                break;
            }
        }
    }
}
