/*
 * Receives the prepared event from a MediaPlayer and moves the start of playback onto the
 * CombinedResultActivity UI thread, passing the player, its duration and the playbackId given at
 * construction to PlaybackStarter.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import java.util.regex.Pattern;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final CombinedResultActivity activity;
    public final long playbackId;

    public MediaPreparedListener(CombinedResultActivity combinedResultActivity, long playbackId) {
        this.activity = combinedResultActivity;
        this.playbackId = playbackId;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        Pattern pattern = CombinedResultActivity.speakerTagPattern;
        CombinedResultActivity combinedResultActivity = this.activity;
        combinedResultActivity.getClass();
        // The duration is read on the listener's thread before posting, so PlaybackStarter
        // receives it as a plain value.
        final int duration = mediaPlayer.getDuration();
        combinedResultActivity.runOnUiThread(new PlaybackStarter(combinedResultActivity, duration, mediaPlayer, this.playbackId));
    }
}
