/*
 * Click listener whose behaviour is fixed by the constructor used. The no-argument form sets mode
 * 0: a click asks App for its active file fragment and has it refresh its file list (reconnecting
 * first when its Wi-Fi link is down) if one exists. The two-argument form sets mode 1, where a
 * click does nothing, and its arguments are not kept.
 */
package com.pelverex.ai;

import android.view.View;

import app.audio.ui.FileFragment;

import com.pelverex.ai.model.Post;
import com.pelverex.ai.service.App;

public final class ActiveFileClickListener implements View.OnClickListener {
    public final int mode;

    public ActiveFileClickListener() {
        this.mode = 0;
    }

    public ActiveFileClickListener(PostDetailActivity postDetailActivity, Post post) {
        this.mode = 1;
    }

    private final void handleClick(View view) {

    }

    @Override // android.view.View.OnClickListener

    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                int i = AlbumActivity.DEFAULT_INDEX;
                FileFragment fileApiS = App.getInstance().getActiveFileFragment();
                if (fileApiS != null) {
                    fileApiS.refreshFiles();
                }
                return;
            }
            default:
                return;
        }
    }


}
