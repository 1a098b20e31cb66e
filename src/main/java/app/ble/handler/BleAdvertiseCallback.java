/*
 * Advertising callback that ignores start failures and discards their error code.
 */
package app.ble.handler;

import android.bluetooth.le.AdvertiseCallback;

public final class BleAdvertiseCallback extends AdvertiseCallback {
    @Override
    public final void onStartFailure(int errorCode) {}
}
