/*
 * Handles button taps on the simultaneous interpretation screen. Action 0 closes the screen, 1
 * starts the Bluetooth audio connection, and any other value toggles translation.
 */
package com.pelverex.ai;

import android.view.View;

public final class InterpretationClickListener implements View.OnClickListener {

    public final int action;
    public final SimultaneousInterpretationActivity activity;

    public InterpretationClickListener(SimultaneousInterpretationActivity simultaneousInterpretationActivity, int action) {
        this.action = action;
        this.activity = simultaneousInterpretationActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                this.activity.connectBluetoothAudio();
                break;
            default:
                // The toggle reads the activity's translating flag, so one button starts
                // translation when idle and stops it while running.
                if (!this.activity.translating) {
                    this.activity.startTranslation();
                    break;
                } else {
                    this.activity.stopTranslation();
                    break;
                }
        }
    }
}
