/*
 * Sends a tap on a creation's options dialog to the matching MusicCreationActivity action. The
 * dialog is always dismissed before the action runs. Every action applies to the MusicCreation
 * given at construction.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.view.View;

import com.pelverex.ai.model.MusicCreation;

// Handles one entry of a creation's options dialog, chosen by action.
public final class MusicCreationClickListener2 implements View.OnClickListener {
    /**
     * 0 shares, 1 renames, 2 deletes; every other value downloads, so an unexpected index still
     * triggers a download.
     */
    public final int action;
    public final MusicCreationActivity activity;
    public final Dialog dialog;
    public final MusicCreation creation;

    public MusicCreationClickListener2(MusicCreationActivity musicCreationActivity, Dialog dialog, MusicCreation musicCreation, int action) {
        this.action = action;
        this.activity = musicCreationActivity;
        this.dialog = dialog;
        this.creation = musicCreation;
    }

    @Override
    public final void onClick(View view) {
        MusicCreation creation = this.creation;
        Dialog dialog = this.dialog;
        MusicCreationActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // Each case dismisses first, so the options dialog is gone before the next screen
                // or dialog appears.
                dialog.dismiss();
                activity.creationActions.shareCreation(creation);
                return;
            case 1:
                dialog.dismiss();
                activity.showRenameDialog(creation);
                return;
            case 2:
                dialog.dismiss();
                activity.confirmDelete(creation);
                return;
            default:
                dialog.dismiss();
                activity.creationActions.downloadCreation(creation);
                return;
        }
    }
}
