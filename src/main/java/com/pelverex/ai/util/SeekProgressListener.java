/*
 * Connects a seek bar to MusicLyricsOverlay: while the user drags, the time label follows the
 * thumb and the seeking flag is set; on release the position is clamped and sent to the controller
 * as a seek for the current music.
 */
package com.pelverex.ai.util;

import android.widget.SeekBar;

import com.pelverex.ai.model.MusicCreation;

public final class SeekProgressListener implements SeekBar.OnSeekBarChangeListener {

    public final MusicLyricsOverlay owner;

    public SeekProgressListener(MusicLyricsOverlay musicLyricsOverlay) {
        this.owner = musicLyricsOverlay;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user drags update the label here; programmatic progress changes are ignored.
        if (z) {
            this.owner.currentTimeView.setText(MusicLyricsOverlay.formatTime(i));
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.owner.seeking = true;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.owner.seeking = false;
        int rawProgress = Math.max(0, seekBar.getProgress());
        int durationMs = owner.durationMs;
        // Keep the seek target slightly before the end of the track
        if (durationMs > 100) {
            // For a 30000 ms track, a release at 30000 becomes 29900; tracks of 100 ms or less get
            // no upper clamp.
            rawProgress = Math.min(rawProgress, durationMs - 100);
        }
        MusicCreation music = owner.music;
        // With no music set, nothing is seeked.
        if (music != null) {
            owner.pageConfig.activity.musicManager.seekTo(music, rawProgress);
        }
    }
}
