/*
 * Click listener for DeviceActivity whose mode picks the action. Mode 0 opens
 * ConnectDeviceActivity with open_scan set. Mode 1 dismisses the permission dialog and may show a
 * confirm dialog. Any other mode opens InstructionListActivity with extra_show_all set. Each mode
 * returns right after its action.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

import java.util.UUID;

public final class DeviceClickListener implements View.OnClickListener {
    public final int mode;
    public final DeviceActivity activity;

    public DeviceClickListener(DeviceActivity deviceActivity, int i) {
        this.mode = i;
        this.activity = deviceActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DeviceActivity deviceActivity = this.activity;
        switch (this.mode) {
            case 0:
                UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                deviceActivity.getClass();
                Intent intent = new Intent(deviceActivity, (Class<?>) ConnectDeviceActivity.class);
                intent.putExtra("open_scan", true);
                deviceActivity.startActivity(intent);
                return;
            case 1:
                UUID uuid2 = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                deviceActivity.dismissPermissionDialog();
                // Both conditions are required: without a pending MAC the confirm dialog is
                // skipped even while waitingForClassic is true, and the permission dialog is
                // dismissed in every case.
                if (deviceActivity.waitingForClassic && deviceActivity.pendingMac != null) {
                    deviceActivity.showClassicUuidDialog();
                }
                return;
            default:
                UUID uuid3 = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                deviceActivity.getClass();
                Intent intent2 = new Intent(deviceActivity, (Class<?>) InstructionListActivity.class);
                intent2.putExtra("extra_show_all", true);
                deviceActivity.startActivity(intent2);
                return;
        }
    }
}
