/*
 * Click listener for a dialog button. It always dismisses the dialog first, then calls one
 * DialogActionCallback method chosen by actionType: 0 calls onSkip, 1 calls onCancel, and any
 * other value calls onConfirm.
 */
package com.pelverex.ai.util;

import android.view.View;

public final class DialogActionListener implements View.OnClickListener {
    public final int actionType;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final com.pelverex.ai.util.DialogActionCallback callback;

    public DialogActionListener(androidx.appcompat.app.AlertDialog dialog, com.pelverex.ai.util.DialogActionCallback callback, int actionType) {
        this.actionType = actionType;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // callback is called with no null check, so it must be non-null. The dismiss happens
        // before the callback, so a callback that opens another dialog does so after this one is
        // gone.
        switch (actionType) {
            case 0:
                dialog.dismiss();
                callback.onSkip();
                break;
            case 1:
                dialog.dismiss();
                callback.onCancel();
                break;
            default:
                dialog.dismiss();
                callback.onConfirm();
                break;
        }
    }
}
