/*
 * Lazily provides one BluetoothHelper and maps result requests to ResultAction.DEFAULT whatever
 * their payload holds.
 */
package app.ble;

import app.dispatch2.MultiCallback;

import app.receiver.ResultRequest;
import app.result.ResultAction;
import L4.ConnectTimeoutTask;
import common.BleSettings;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.media.session.b_2;

import java.util.ArrayList;
import java.util.HashMap;

public final class BluetoothHelper {
    public static BluetoothHelper bluetoothAdapter;
    public final Object lock;

    /**
     * Mode 1 only creates the lock. Any other mode, including the 0 used by getInstance, also
     * fetches the default adapter and builds a thread, a ConnectTimeoutTask and BleSettings.
     */
    public BluetoothHelper(int mode) {
        switch (mode) {
            case 1:
                lock = new Object();
                return;
            default:
                new ArrayList<>();
                lock = new Object();
                BluetoothAdapter.getDefaultAdapter();
                new Thread(new ConnectTimeoutTask(this, 4));
                new BleSettings(0);
                return;
        }
    }

    /**
     * Ends with throw null, so it always throws NullPointerException and never returns.
     */
    public static com.google.android.exoplayer2.drm.a_2 wrapRequest(b_2 wakeTimestamps) {
        new MultiCallback();
        wakeTimestamps.getClass();
        new HashMap<>();
        throw null;
    }

    public static BluetoothHelper getInstance() {
        if (bluetoothAdapter == null) {
            synchronized (BluetoothHelper.class) {
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = new BluetoothHelper(0);
                }
            }
        }
        return bluetoothAdapter;
    }

    public ResultAction handleResult(ResultRequest request) {
        // Dereferencing payload throws NullPointerException when it is null; otherwise the result
        // is always DEFAULT.
        request.payload.getClass();
        request.payload.getClass();
        return ResultAction.DEFAULT;
    }
}
