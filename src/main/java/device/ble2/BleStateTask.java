/*
 * Runnable posted by BleScanner whose type picks the job: 0 publishes the adapter's current on/off
 * state, and any other value stops the scan.
 */
package device.ble2;

import android.bluetooth.BluetoothManager;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.enums.BleState;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.NotifyResp;

public final class BleStateTask implements Runnable {

    public final int type;
    public final BleScanner owner;

    public BleStateTask(BleScanner owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void run() {

        // BleScanner posts type 0 three seconds after it is constructed and type 1 when the scan
        // timer expires.
        switch (type) {
            case 0: {
                BluetoothManager manager = this.owner.getBluetoothManager();
                boolean enabled = manager.getAdapter().isEnabled();
                // The adapter state is read when the task runs, not when it was posted.
                NotifyResp notifyResp = new NotifyResp(NotifyType.bleState, enabled ? BleState.on : BleState.off);
                Notify.getSingle().onNext(notifyResp);
                break;
            }
            default: {
                this.owner.stopScan2();
                break;
            }
        }
    }
}
