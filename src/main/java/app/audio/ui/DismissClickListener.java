/*
 * Handles clicks for FileFragment's dialog. Mode 0 runs confirmDialogAction, and any other mode
 * dismisses the fragment's dialog, which must be non-null at that point.
 */
package app.audio.ui;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final FileFragment fragment;

    public DismissClickListener(final FileFragment fragment, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        switch (this.mode) {
            case 0: {
                this.fragment.confirmDialogAction();
                return;
            }
            default: {
                this.fragment.dialog.dismiss();
                return;
            }
        }
    }
}
