/*
 * Long-press handler that opens the given AlbumActivity's diagnostic dialog and returns true,
 * consuming the press.
 */
package com.pelverex.ai;

import android.view.View;

public final class AlbumLongClickListener implements View.OnLongClickListener {
    public final AlbumActivity activity;

    public AlbumLongClickListener(AlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.showDiagnosticPanel();
        return true;
    }
}
