package app.ble.handler;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.pelverex.ai.jobs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The scales' own Bluetooth layer, as the device manager SDK builds it when the app gives none. */
@RunWith(AppRunner.class)
public class BleSystemTest {

    @Test
    public void stoppingTheScanAfterBluetoothWasTurnedOffDoesNotCrash() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleSystem system = new BleSystem(RuntimeEnvironment.getApplication());
        system.initBluetooth(null);
        // a phone whose Bluetooth scanning is not kept on while Bluetooth is off
        shadowOf(system.adapter).setBleScanAlwaysAvailable(false);
        shadowOf(system.adapter).setEnabled(false);
        system.onBleStateChanged(BluetoothAdapter.STATE_OFF);
        system.stopScan();
    }
}
