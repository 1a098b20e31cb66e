/*
 * When a MediaPlayer finishes preparing, its duration and the player itself are passed to a
 * DispatchTask in mode 4, which runs on the activity's UI thread.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import app.speech.DispatchTask;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

    public final CombinedResultActivity activity;

    public PlayerPreparedListener(CombinedResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        activity.runOnUiThread(new DispatchTask(activity, player.getDuration(), player, 4));
    }
}
