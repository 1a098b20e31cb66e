/*
 * Routes a dialog click to MainActivity: mode 0 goes to the scanning-dialog handler and any other
 * mode to the characteristics-dialog choice handler, passing the dialog and the clicked index
 * through unchanged.
 */
package com.pelverex.ai;

import android.content.DialogInterface;

public final class MainDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                MainActivity.invokeShowScanningDialog(activity, dialogInterface, i);
                return;
            default:
                MainActivity.invokeShowCharacteristicsDialogChoice(activity, dialogInterface, i);
        }
    }
}
