/*
 * Deferred reset step for MusicLyricsOverlay chosen by the action code: 0 sets the current lyric
 * line index to -1, and any other value hides the overlay (GONE) and clears its vertical
 * translation so it has no offset when shown again.
 */
package com.pelverex.ai.util;

import android.view.View;

public final class MusicResetRunnable implements Runnable {

    public final int action;
    public final MusicLyricsOverlay owner;

    public MusicResetRunnable(MusicLyricsOverlay musicLyricsOverlay, int i) {
        this.action = i;
        this.owner = musicLyricsOverlay;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.currentLineIndex = -1;
                break;
            default:
                this.owner.overlay.setVisibility(View.GONE);
                this.owner.overlay.setTranslationY(0.0f);
                break;
        }
    }
}
