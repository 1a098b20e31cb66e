/*
 * Decode callback that publishes a decoded read result through Notify as deviceData, paired with
 * the connection's device, the stored raw bytes and the command's cmdType.
 */
package device.ble2;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.NotifyResp;

import base.DecodeBase;

public final class ReadResponseDecoder implements com.melnovel.melnovel.core.interfaces.DecodeInterface {
    public final BleConnection connection;
    public final byte[] rawData;
    public final DecodeBase command;

    public ReadResponseDecoder(BleConnection connection, byte[] rawData, DecodeBase command) {
        this.connection = connection;
        this.rawData = rawData;
        this.command = command;
    }

    @Override
    public void onDecoded(Object data) {
        // Each onDecoded call sends one notice, and cmdType ties the data to the command it
        // belongs to.
        NotifyResp.BleNotifyData bleNotifyData = new NotifyResp.BleNotifyData(this.connection.device, this.rawData, this.command.cmdType, data);
        NotifyResp response = new NotifyResp(NotifyType.deviceData, bleNotifyData);
        Notify.getSingle().onNext(response);
    }
}
