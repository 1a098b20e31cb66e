/*
 * Handles the buttons on the device connection screen, with the index picking the action. Index 0
 * is back, index 1 confirms the classic Bluetooth permission dialog, index 2 starts adding a
 * device, and any other index starts a scan. The flags it reads and sets (addingDevice,
 * scanInProgress, locationDisabled, resumeRefresh) belong to ConnectDeviceActivity.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

import com.pelverex.ai.util.AppUtils;

import java.util.UUID;

public final class ConnectDeviceClickListener implements View.OnClickListener {
    public final int index;
    public final ConnectDeviceActivity activity;

    public ConnectDeviceClickListener(ConnectDeviceActivity connectDeviceActivity, int i) {
        this.index = i;
        this.activity = connectDeviceActivity;
    }

    @Override
    public final void onClick(View v) {
        ConnectDeviceActivity connectDeviceActivity = this.activity;
        switch (this.index) {
            case 0:
                // While a device is being added, back goes to device selection instead of just
                // closing this screen.
                if (connectDeviceActivity.addingDevice) {
                    connectDeviceActivity.startActivity(new Intent(connectDeviceActivity, DeviceSelectActivity.class));
                    connectDeviceActivity.finish();
                    return;
                } else {
                    connectDeviceActivity.finish();
                    return;
                }
            case 1:
                UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.dismissClassicBluetoothPermissionDialog();
                // The pairing dialog only makes sense when classic Bluetooth is active and an
                // address is known; otherwise the dialog is simply dismissed.
                if (connectDeviceActivity.classicActive && connectDeviceActivity.classicAddress != null) {
                    connectDeviceActivity.showPairingDialog();
                    return;
                }
                return;
            case 2:
                // Ignored while an add is already running, so repeated taps do not start it twice.
                if (!connectDeviceActivity.addingDevice) {
                    connectDeviceActivity.startAddDevice();
                    return;
                }
                return;
            default:
                // Location must be enabled before a scan can start
                if (connectDeviceActivity.locationDisabled) {
                    // resumeRefresh is set before leaving for location settings so the activity
                    // can tell, on return, that a refresh was requested.
                    connectDeviceActivity.resumeRefresh = true;
                    AppUtils.startSettingsActivity(connectDeviceActivity, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                    return;
                }
                if (connectDeviceActivity.scanInProgress) {
                    return;
                }
                // Setting the flag first makes taps during the scan return early above. Any
                // earlier scan is stopped before the lists are cleared, so it cannot add stale
                // results, and then the animation, timeout and new search start.
                connectDeviceActivity.scanInProgress = true;
                connectDeviceActivity.stopScanning();
                connectDeviceActivity.clearDeviceLists();
                connectDeviceActivity.playScanAnimation();
                connectDeviceActivity.startScanTimeout();
                connectDeviceActivity.startBluetoothSearch();
                return;
        }
    }
}
