/*
 * A click listener that dismisses the MusicDialog it was built with; every kind, 0, 1, 2 or any
 * other, does the same dismiss, so the kind passed in never changes the outcome.
 */
package com.pelverex.ai;

import android.view.View;

import dialog.MusicDialog;

public final class DialogDismissClickListener2 implements View.OnClickListener {
    public final int kind;
    /**
     * The dialog closed on click, held for as long as the listener is attached to a view.
     */
    public final MusicDialog dialog;

    public DialogDismissClickListener2(MusicDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MusicDialog d = this.dialog;
        switch (kind) {
            case 0:
                {
                    d.dismiss();
                    return;
                }
            case 1:
                {
                    d.dismiss();
                    return;
                }
            case 2:
                {
                    d.dismiss();
                    return;
                }
            default:
                {
                    d.dismiss();
                    return;
                }
        }
    }
}
