/*
 * Decode callback that wraps a decoded result in a BleNotifyData together with the connection's
 * device, the raw bytes and the command's cmdType, then publishes it through Notify as deviceData.
 */
package device.ble2;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.NotifyResp;

import base.DecodeBase;

public final class DeviceDataDecoder implements DecodeInterface {
    public final BleConnection connection;
    /**
     * The array reference is stored as given, not copied, so the notice carries whatever this
     * array holds when onDecoded runs.
     */
    public final byte[] rawData;
    public final DecodeBase command;

    public DeviceDataDecoder(BleConnection connection, byte[] rawData, DecodeBase command) {
        this.connection = connection;
        this.rawData = rawData;
        this.command = command;
    }

    @Override
    public void onDecoded(Object data) {
        NotifyResp.BleNotifyData bleNotifyData = new NotifyResp.BleNotifyData(this.connection.device, this.rawData, this.command.cmdType, data);
        NotifyResp response = new NotifyResp(NotifyType.deviceData, bleNotifyData);
        Notify.getSingle().onNext(response);
    }
}
