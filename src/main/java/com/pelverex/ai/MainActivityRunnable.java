/*
 * Defers a MainActivity call that takes a fixed boolean. Mode 0 dispatches the end of a BLE import
 * transfer, and any other mode updates the BLE connection UI; both calls receive the activity and
 * the stored flag.
 */
package com.pelverex.ai;

public final class MainActivityRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final boolean enabled;

    public MainActivityRunnable(MainActivity activity, boolean x, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = x;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.dispatchBleImportTransferEnd(activity, enabled);
                break;
            default:
                MainActivity.invokeUpdateBleConnectionUI(activity, enabled);
                break;
        }
    }
}
