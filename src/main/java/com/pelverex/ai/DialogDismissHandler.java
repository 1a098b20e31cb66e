/*
 * A dismiss listener that clears MusicCreationActivity's dialog reference once that dialog closes.
 * Kinds 0 to 2 check currentMusicDialog, and any other kind checks currentDialog. The field is set
 * to null only if it still points at this dialog, so dismissing an older dialog after a newer one
 * was shown keeps the newer reference. Kinds 0 to 2 cast the stored dialog to MusicDialog, which
 * throws if it is another type.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.DialogInterface;

import dialog.MusicDialog;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    /**
     * The dialog this listener was attached to; it is compared with the activity's field by
     * identity.
     */
    public final Dialog dialog;
    public final int kind;
    public final MusicCreationActivity activity;

    public DialogDismissHandler(MusicCreationActivity activity, Dialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                if (activity.currentMusicDialog == (MusicDialog) this.dialog) {
                    activity.currentMusicDialog = null;
                }
                return;
            case 1:
                MusicDialog d1 = (MusicDialog) this.dialog;
                MusicCreationActivity act1 = this.activity;
                if (act1.currentMusicDialog == d1) {
                    act1.currentMusicDialog = null;
                }
                return;
            case 2:
                MusicDialog d2 = (MusicDialog) this.dialog;
                MusicCreationActivity act2 = this.activity;
                if (act2.currentMusicDialog == d2) {
                    act2.currentMusicDialog = null;
                }
                return;
            default:
                MusicCreationActivity act3 = this.activity;
                if (act3.currentDialog == this.dialog) {
                    act3.currentDialog = null;
                }
        }
    }
}
