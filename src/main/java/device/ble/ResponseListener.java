package device.ble;

import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.platforms.ky.PlatformKy;

public class ResponseListener implements DecodeInterface {
    /** Which role this listener plays: 28 publishes the KangYun camera's results. */
    public final int kind;

    public ResponseListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onDecoded(Object data) {
        if (kind == 28) {
            PlatformKy.publish(data);
        }
    }
}
