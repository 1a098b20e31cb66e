/*
 * When the music dialog is shown, makes its bottom sheet transparent, calls the sheet behavior's H
 * with 3, sets the window's soft input mode to 21 and focuses the given input field. Doing this in
 * onShow means the views looked up by id already exist. A dialog without the design_bottom_sheet
 * view or without a window skips those steps but still requests focus.
 */
package com.pelverex.ai;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import dialog.MusicDialog;

public final class SoftInputShowListener implements DialogInterface.OnShowListener {
    public final MusicDialog dialog;
    public final EditText input;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = MusicCreationActivity.DEFAULT_CODE;
        MusicDialog musicDialog = this.dialog;
        View bottomSheet = musicDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            BottomSheetBehavior.from(bottomSheet).setState(3);
        }
        if (musicDialog.getWindow() != null) {
            musicDialog.getWindow().setSoftInputMode(21);
        }
        // Focus is requested last, after the soft input mode has been set.
        this.input.requestFocus();
    }

    public SoftInputShowListener(MusicDialog musicDialog, EditText editText) {
        this.dialog = musicDialog;
        this.input = editText;
    }
}
