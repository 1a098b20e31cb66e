/*
 * Closes the given dialog when the view is clicked. Every variant value, including ones other than
 * 0 and 1, reaches the same dismiss call, so variant does not change what a click does.
 */
package com.pelverex.ai.util;

import android.app.AlertDialog;
import android.view.View;

/**
 * 点击后关闭对话框；variant 区分不同的使用处。
 */
public final class DialogDismissClickListener implements View.OnClickListener {

    public final int variant;
    public final AlertDialog dialog;

    public DialogDismissClickListener(AlertDialog dialog, int variant) {
        this.variant = variant;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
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
