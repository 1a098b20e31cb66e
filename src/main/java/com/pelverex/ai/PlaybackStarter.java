/*
 * Runnable that resumes playback for CombinedResultActivity. It shows formatMillis(stateLabel) in
 * durationView, seeks the MediaPlayer to the saved position and starts it, then switches the
 * transport buttons to the playing state. Last, it asks the activity to post its worker and UI
 * updates. Because it changes views, it has to run on the thread that owns them.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

public final class PlaybackStarter implements Runnable {

    public final CombinedResultActivity activity;
    public final int       stateLabel;
    public final MediaPlayer player;
    public final long      positionMillis;

    public PlaybackStarter(CombinedResultActivity activity,
                           int stateLabel,
                           MediaPlayer player,
                           long positionMillis) {
        this.activity = activity;
        this.stateLabel = stateLabel;
        this.player = player;
        this.positionMillis = positionMillis;
    }

    @Override
    public final void run() {
        CombinedResultActivity a = activity;

        // Show the formatted time label before playback resumes.
        a.durationView.setText(CombinedResultActivity.formatMillis(stateLabel));

        // Seek to the saved position and start the MediaPlayer.
        final int seekMs     = (int) positionMillis;
        final MediaPlayer mp = player;
        // seekMs is positionMillis narrowed to int, so positions past Integer.MAX_VALUE ms wrap.
        // Seeking before start() makes playback begin at the saved point rather than wherever the
        // player last stopped.
        mp.seekTo(seekMs);
        mp.start();

        // Update button enable-state.
        a.playButton.setEnabled(false);
        // Only play is disabled, so a second start cannot be requested while pause and stop stay
        // available.
        a.pauseButton.setEnabled(true);
        a.stopButton.setEnabled(true);

        // Both posts happen after start(), so the worker and UI refresh see a player that is
        // already playing.
        a.postWorkerUpdate();
        a.postUiUpdate();
    }
}
