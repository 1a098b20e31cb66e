/*
 * Closes AddAddressActivity once an address save has finished, reaching it through the
 * dispatcher's owner, which must be an AddAddressActivity or the cast throws. Mode 0 reports that
 * the network sync failed but the address was kept locally and re-enables btnSave; any other mode
 * reports success.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class AddAddressRunnable implements Runnable {
    public final int mode;
    public final DeviceEventDispatcher owner;
    public AddAddressRunnable(DeviceEventDispatcher owner, int mode) {
       this.mode = mode;
       this.owner = owner;
    }

    @Override
    public final void run() {
        int currentMode = this.mode;
        DeviceEventDispatcher dispatcher = this.owner;
        switch (currentMode) {

            case 0:
                AddAddressActivity failedActivity = (AddAddressActivity)dispatcher.owner;
                failedActivity.findViewById(R.id.btnSave).setEnabled(true);
                Toast.makeText(failedActivity, "网络同步失败，地址已本地保存", Toast.LENGTH_SHORT).show();
                // Both paths return RESULT_OK (-1) before finishing, so the caller treats a failed
                // sync the same as a successful save.
                failedActivity.setResult(-1);
                failedActivity.finish();
                return;
            default:
                AddAddressActivity savedActivity = (AddAddressActivity)dispatcher.owner;
                Toast.makeText(savedActivity, "地址保存成功", Toast.LENGTH_SHORT).show();
                savedActivity.setResult(-1);
                savedActivity.finish();
                return;
        }
    }
}
