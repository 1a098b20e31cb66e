/*
 * Click listener that closes one dialog when its view is tapped. All modes end in the same dismiss
 * call, so the mode value does not change what a click does.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.view.View;

import java.util.regex.Pattern;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * The dialog is fixed at construction, so one listener instance always closes that same
     * dialog.
     */
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (mode) {
            case 0:
                Pattern pattern = CombinedResultActivity.speakerTagPattern;
                dialog.dismiss();
                return;
            case 1:
                int defaultCode1 = com.pelverex.ai.CustomerServiceActivity.MODE_DEFAULT;
                dialog.dismiss();
                return;
            case 2:
                int defaultCode2 = com.pelverex.ai.CustomerServiceActivity.MODE_DEFAULT;
                dialog.dismiss();
                return;
            case 3:
                Pattern pattern2 = com.pelverex.ai.ManualDetailActivity.imagePattern;
                dialog.dismiss();
                return;
            case 4:
                int defaultCode3 = com.pelverex.ai.PostDetailActivity.DEFAULT_MODE;
                dialog.dismiss();
                return;
            default:
                int defaultMode = com.pelverex.ai.ProductDetailActivity.INITIAL_STATE;
                dialog.dismiss();
                return;
        }
    }
}
