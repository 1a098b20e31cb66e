package com.pelverex.ai.util;

import android.view.View;

/**
 * Click listener that only dismisses its dialog. Every actionType branch does the same, so the
 * effect is identical whatever value is passed.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final int actionType;
    public final androidx.appcompat.app.AlertDialog dialog;

    public DismissClickListener(androidx.appcompat.app.AlertDialog dialog, int actionType) {
        this.actionType = actionType;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (actionType) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
