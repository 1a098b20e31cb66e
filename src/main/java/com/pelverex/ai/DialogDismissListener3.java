/*
 * Closes a full-screen preview dialog when its content is tapped. The mode names the screen that
 * opened the preview (for the log only).
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

public final class DialogDismissListener3 implements View.OnClickListener {
    public final Dialog dialog;
    public final int mode;

    public DialogDismissListener3(Dialog dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        Log.d("DialogDismissListener3", "关闭预览, mode=" + mode);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
