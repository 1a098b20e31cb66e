/*
 * Runnable that switches on a type code fixed at construction. Both branches first cancel any
 * video preparation in progress. Type 0 then opens device selection for the callback's activity,
 * and any other value starts video recording.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.VideoPreparationManager;
import com.pelverex.ai.util.AppUtils;

public final class ActionRunnable implements Runnable {

    public final MainScanCallback target;

    public final int type;

    public ActionRunnable(MainScanCallback mainScanCallback, int i) {
        this.type = i;
        this.target = mainScanCallback;
    }

    @Override
    public final void run() {
        MainScanCallback mainScanCallback = this.target;
        switch (this.type) {
            case 0:
                VideoPreparationManager.getInstance().cancel();
                AppUtils.openDeviceSelect(mainScanCallback.activity);
                break;
            default:
                VideoPreparationManager.getInstance().cancel();
                MainActivity.invokeStartVideoRecording(mainScanCallback.activity);
                break;
        }
    }
}
