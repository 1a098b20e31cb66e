/*
 * Runnable that, when run, checks online status for the stored App through the stored
 * DeviceSelectActivity: mode 0 calls checkUserOnlineStatus and every other mode calls
 * checkUserOnlineAsync.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.App;

public final class DeviceSelectTask implements Runnable {
    public final int mode;

    public DeviceSelectTask(DeviceSelectActivity activity, App app, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.app = app;
    }
    public final DeviceSelectActivity activity;
    public final App app;
    @Override
    public void run() {
        switch (mode) {
            case 0 -> activity.checkUserOnlineStatus(app);
            default -> activity.checkUserOnlineAsync(app);
        }
    }
}
