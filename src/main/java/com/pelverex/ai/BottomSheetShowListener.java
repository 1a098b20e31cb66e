/*
 * When the music dialog is shown, this finds its Material bottom sheet container, makes its
 * background transparent and passes STATE_EXPANDED to its behavior; every mode does the same
 * thing.
 */
package com.pelverex.ai;

import android.graphics.Color;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import dialog.MusicDialog;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

    public final int mode;
    public final MusicDialog owner;

    public BottomSheetShowListener(MusicDialog ctx, int type) {
        this.mode = type;
        this.owner = ctx;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (mode) {
            case 0:
            default:
                View bottomSheet1 = owner.findViewById(R.id.design_bottom_sheet);
                // If the dialog has no design_bottom_sheet view, nothing happens.
                if (bottomSheet1 != null) {
                    bottomSheet1.setBackgroundColor(Color.TRANSPARENT);
                    BottomSheetBehavior.from(bottomSheet1).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                break;
        }
    }
}
