/*
 * One click handler type for two buttons of MusicLyricsOverlay, chosen by the action code: 0 hides
 * the overlay, and any other value toggles playback of the overlay's current music through the
 * carousel controller.
 */
package com.pelverex.ai.util;

import android.view.View;

import com.pelverex.ai.model.MusicCreation;

public final class MusicClickListener implements View.OnClickListener {

    public final int action;
    public final MusicLyricsOverlay owner;

    public MusicClickListener(MusicLyricsOverlay musicLyricsOverlay, int i) {
        this.action = i;
        this.owner = musicLyricsOverlay;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.owner.hide();
                break;
            default:
                MusicLyricsOverlay musicLyricsOverlay = this.owner;
                MusicCreation musicCreation = musicLyricsOverlay.music;
                // With no music set, the click does nothing.
                if (musicCreation != null) {
                    musicLyricsOverlay.pageConfig.activity.musicManager.togglePlayback(musicCreation);
                    break;
                }
                break;
        }
    }
}
