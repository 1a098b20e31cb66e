/*
 * The KangYun camera as a Melnovel device: the phone's camera takes the test strip picture, so
 * results are only published (PlatformKy.publish) and no command is sent to it.
 */
package devices;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.ProtocolType;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.models.ParmsModel;

import java.util.UUID;

public class CameraDevice extends Device {
    public CameraDevice() {
        this.protocolType = ProtocolType.camera;
    }

    @Override
    public String getModel() {
        return "ky";
    }

    @Override
    public void send(byte[] txBuffer, boolean isMtu) {
    }

    @Override
    public void send(Check check, UUID serviceId, ParmsModel parms) {
    }
}
