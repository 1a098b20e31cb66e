/*
 * Decode callback that publishes a decoded result as deviceData, taking its raw bytes from the
 * characteristic rather than from a stored array.
 */
package device.ble2;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.NotifyResp;

import base.DecodeBase;

public final class CharacteristicDataDecoder implements DecodeInterface {
    public final BleConnection connection;
    public final BluetoothGattCharacteristic characteristic;
    public final DecodeBase command;

    public CharacteristicDataDecoder(BleConnection connection, BluetoothGattCharacteristic characteristic, DecodeBase command) {
        this.connection = connection;
        this.characteristic = characteristic;
        this.command = command;
    }

    @Override
    public void onDecoded(Object data) {
        // getValue is read when onDecoded runs. If the characteristic received a newer value in
        // between, the notice carries those newer bytes rather than the ones that were decoded.
        NotifyResp.BleNotifyData bleNotifyData = new NotifyResp.BleNotifyData(this.connection.device, this.characteristic.getValue(), this.command.cmdType, data);
        NotifyResp response = new NotifyResp(NotifyType.deviceData, bleNotifyData);
        Notify.getSingle().onNext(response);
    }
}
