/*
 * Bluetooth calls that take the newer (API 33) signatures: the remote device of an address, and a
 * characteristic write that passes the value and write type directly.
 */
package util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class AddressManager {

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String mac) {
        return adapter.getRemoteDevice(mac);
    }

    @SuppressLint("MissingPermission")
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        return gatt.writeCharacteristic(characteristic, value, writeType);
    }
}
