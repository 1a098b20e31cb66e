/*
 * Runs timed MainActivity work posted to its handlers: either a short retry loop that refreshes
 * the classic Bluetooth status UI, or a battery-level request that repeats every ten seconds.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.App;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    MainActivity.updateClassicBluetoothStatusUI(mainActivity);
                    // Each pass uses up one retry and reposts itself after 350 ms, stopping as
                    // soon as a connection is seen. With 3 retries it reposts at most 3 times,
                    // about 1050 ms, and updates the UI up to 4 times.
                    if (MainActivity.getClassicBluetoothPendingRefreshRetries(mainActivity) > 0) {
                        if (MainActivity.isClassicBluetoothConnected(mainActivity, App.getInstance().getSystemBluetoothManager())) {
                            MainActivity.setClassicBluetoothPendingRefreshRetries(mainActivity, 0);
                            return;
                        }
                        MainActivity.setClassicBluetoothPendingRefreshRetries(mainActivity, MainActivity.getClassicBluetoothPendingRefreshRetries(mainActivity) - 1);
                        MainActivity.getClassicBluetoothEventRefreshHandler(mainActivity).postDelayed(this, 350L);
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.sendGetBatteryLevel();
                // This branch reschedules itself every 10 s without end. It keeps repeating until
                // the posting is removed from the command handler.
                MainActivity.getCommandHandler(mainActivity2).postDelayed(this, 10000L);
                return;
        }
    }
}
