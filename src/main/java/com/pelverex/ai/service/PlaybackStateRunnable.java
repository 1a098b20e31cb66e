/*
 * Main-thread update of the audio list after a player state change; the player and state code are
 * those of PlayerCompletionTask, which does the work (0 stopped, 1 completed, other: playing).
 */
package com.pelverex.ai.service;

public final class PlaybackStateRunnable implements Runnable {
    private final PlayerCompletionTask delegate;

    public PlaybackStateRunnable(AudioPlayer audioPlayer, int state) {
        this.delegate = new PlayerCompletionTask(audioPlayer, state);
    }

    @Override
    public void run() {
        delegate.run();
    }
}
