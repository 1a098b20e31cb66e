/*
 * Drives a start, pause, resume cycle for a MediaPlayer used by
 * SimultaneousInterpretationActivity, one step per instance as chosen by action. The start step
 * posts a pause step through the activity's bluetoothManager guard queue. The pause step then
 * posts a resume step through its resume queue, so the three run in that order. Start and resume
 * act only while the activity's mediaPlayer is still this same player instance.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import androidx.recyclerview.widget.TextHelpers;

public final class PlaybackTask implements Runnable {
    public final MediaPlayer player;
    public final int action;
    public final SimultaneousInterpretationActivity activity;

    public PlaybackTask(SimultaneousInterpretationActivity activity, MediaPlayer player,
                        int i) {
        this.action = i;
        this.activity = activity;
        this.player = player;
    }

    // 0: start playback, 1: guard pause, 2: guard resume
    @Override // java.lang.Runnable
    public final void run() {
        MediaPlayer mediaPlayer = this.player;
        SimultaneousInterpretationActivity simultaneousInterpretationActivity = this.activity;
        switch (this.action) {
            case 0:
                // Identity check: if the activity has moved on to another player, this task is
                // stale and does nothing, so an old player is never restarted.
                if (simultaneousInterpretationActivity.mediaPlayer == mediaPlayer) {
                    try {
                        mediaPlayer.start();
                    } catch (Exception e) {
                        TextHelpers.m(e, new StringBuilder("启动播放失败: "), "SimultaneousInterpretationActivity");
                    }
                    // With no bluetoothManager the chain ends here, after a plain start.
                    if (simultaneousInterpretationActivity.bluetoothManager != null) {
                        simultaneousInterpretationActivity.bluetoothManager.waitForScoThenRun(new PlaybackTask(simultaneousInterpretationActivity, mediaPlayer, 1));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } catch (Exception e) {
                    TextHelpers.m(e, new StringBuilder("守护暂停失败: "), "SimultaneousInterpretationActivity");
                }
                // Posted whether or not the pause succeeded or the player was playing, so a guard
                // pause is always followed by a resume step.
                simultaneousInterpretationActivity.bluetoothManager.playTtsWithAudioRoute(new PlaybackTask(simultaneousInterpretationActivity, mediaPlayer, 2));
                return;
            default:
                // Uses the same identity check as the start step; a start failure is caught and
                // reported, which ends the chain.
                if (simultaneousInterpretationActivity.mediaPlayer == mediaPlayer) {
                    try {
                        mediaPlayer.start();
                        return;
                    } catch (Exception e) {
                        TextHelpers.m(e, new StringBuilder("守护续播失败: "), "SimultaneousInterpretationActivity");
                        return;
                    }
                }
                return;
        }
    }
}
