/*
 * Deferred callback that reports one firmware upgrade step to an ICBleBridge. It has no
 * constructor arguments: ManagerEventListener fills bridge, device, status and percent before
 * posting it.
 */
package upgrade;

import app.logging.Callback2;
import icinfo.BleDevice2;
import icdevice.UpgradeStatus;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;

public final class UpgradePercentTask implements Callback2 {
    public ICBleBridge bridge;
    public BleDevice2 device;
    public UpgradeStatus status;
    public int percent;

    @Override
    public void invoke() {
        bridge.onReceiveUpgradePercent(device, status, percent);
    }
}
