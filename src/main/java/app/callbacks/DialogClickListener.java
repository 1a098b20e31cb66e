/*
 * Handles a dialog button click by the mode fixed at construction. Modes 1 and 2 pass the dialog
 * and button index on to MainActivity and App, and mode 0 only reads a KangYunUI flag. Any other
 * mode dismisses the dialog.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.kangyun.camera.ui.activity.KangYunUI;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.service.App;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                boolean enabled = KangYunUI.enabled;
                return;
            }
            case 1: {
                MainActivity.runCharacteristicsDialogAction(dialog, which);
                return;
            }
            case 2: {
                App.dismissDialog(dialog, which);
                return;
            }
            default: {
                dialog.dismiss();
            }
        }
    }
}
