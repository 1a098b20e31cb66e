/*
 * Schedules the same dispatcher task on the given handler 3 s after a player error or 2.5 s after
 * playback ends. Each event adds a new delayed post without removing earlier ones, so two events
 * within the delay lead to two runs.
 */
package com.pelverex.ai.util;

import android.os.Handler;

import app.receiver.PlayerEventListener;

import com.google.android.exoplayer2.PlaybackException;
import com.pelverex.ai.service.TaskDispatcher;

public final class PlaybackRetryListener implements PlayerEventListener {
    public final Handler handler;
    public final TaskDispatcher retryTask;

    public PlaybackRetryListener(Handler handler, TaskDispatcher taskDispatcher) {
        this.handler = handler;
        this.retryTask = taskDispatcher;
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        this.handler.postDelayed(this.retryTask, 3000L);
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        // 4: playback ended
        if (i == 4) {
            this.handler.postDelayed(this.retryTask, 2500L);
        }
    }
}
