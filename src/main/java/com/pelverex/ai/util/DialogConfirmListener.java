/*
 * Click listener that dismisses its dialog and then runs onConfirm when it is non-null.
 */
package com.pelverex.ai.util;

import android.view.View;

public final class DialogConfirmListener implements View.OnClickListener {
    public final int actionType;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final Runnable onConfirm;

    public DialogConfirmListener(androidx.appcompat.app.AlertDialog dialog, Runnable onConfirm, int actionType) {
        this.actionType = actionType;
        this.dialog = dialog;
        this.onConfirm = onConfirm;
    }

    @Override
    public void onClick(View v) {
        // Every branch, including the default for values outside 0 to 3, dismisses and then runs
        // onConfirm, so the result is the same for any actionType. A null onConfirm only
        // dismisses.
        switch (actionType) {
            case 0:
                dialog.dismiss();
                if (onConfirm != null) onConfirm.run();
                break;
            case 1:
                dialog.dismiss();
                if (onConfirm != null) onConfirm.run();
                break;
            case 2:
                dialog.dismiss();
                if (onConfirm != null) onConfirm.run();
                break;
            case 3:
                dialog.dismiss();
                if (onConfirm != null) onConfirm.run();
                break;
            default:
                dialog.dismiss();
                if (onConfirm != null) onConfirm.run();
                break;
        }
    }
}
