/*
 * Receives what DecodeTmd made of one serial frame and publishes it, with the raw frame and the
 * serial source device, as a device-data notification.
 */
package serial;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.platforms.tmd.DecodeTmd;

public final class TmdCallback implements DecodeInterface {
    public final byte[] packet;
    public final DecodeTmd decoder;

    public TmdCallback(byte[] packet, DecodeTmd decoder) {
        this.packet = packet;
        this.decoder = decoder;
    }

    @Override
    public void onDecode(Object data) {
        Notify.getSingle().onNext(new NotifyResp<>(NotifyType.deviceData,
                new NotifyResp.BleNotifyData(decoder.source, packet, CmdType.result, data)));
    }
}
