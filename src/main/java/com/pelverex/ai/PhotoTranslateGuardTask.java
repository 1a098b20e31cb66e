/*
 * Runs one step of a pause-and-resume sequence around a MediaPlayer, chosen by the action code.
 * Any code other than 0 or 1 starts playback and, if a bluetoothRouter exists, waits for SCO
 * before running step 0. Step 0 pauses the player and plays TTS through the audio route, handing
 * step 1 as the follow-up, and step 1 starts the player again.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import com.pelverex.ai.service.BluetoothScoManager;

/**
 * PhotoTranslateActivity 内联 Runnable — 守护 MediaPlayer 的启动/暂停/续播
 */
public final class PhotoTranslateGuardTask implements Runnable {

    public final int action;
    public final PhotoTranslateActivity activity;
    public final MediaPlayer player;
    public PhotoTranslateGuardTask(PhotoTranslateActivity activity, MediaPlayer mp, int i) {
        this.action = i;
        this.activity = activity;
        this.player = mp;
    }

    @Override
    public final void run() {
        MediaPlayer mp = this.player;
        PhotoTranslateActivity activity = this.activity;
        switch (action) {
            case 0:
                try {
                    // The player is paused only while it is playing. A failure is logged, and the
                    // TTS step still follows.
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e,
                            new StringBuilder("守护暂停失败: "), "PhotoTranslateActivity");
                }
                BluetoothScoManager manager = activity.bluetoothRouter;
                manager.playTtsWithAudioRoute(
                        new PhotoTranslateGuardTask(activity, mp, 1));
                return;
            case 1:
                // The identity check skips resuming if the activity has since replaced or cleared
                // its player, so a stale task never restarts an old one.
                if (activity.mediaPlayer == mp) {
                    try {
                        mp.start();
                    } catch (Exception e) {
                        androidx.recyclerview.widget.TextHelpers.m(e,
                                new StringBuilder("守护续播失败: "), "PhotoTranslateActivity");
                    }
                    return;
                }
                return;
            default:
                if (activity.mediaPlayer == mp) {
                    try {
                        mp.start();
                    } catch (Exception e) {
                        androidx.recyclerview.widget.TextHelpers.m(e,
                                new StringBuilder("启动播放失败: "), "PhotoTranslateActivity");
                    }
                    // Without a router the player just keeps playing and no guard step is
                    // scheduled.
                    if (activity.bluetoothRouter != null) {
                        BluetoothScoManager bluetoothScoManager = activity.bluetoothRouter;
                        bluetoothScoManager.waitForScoThenRun(
                                new PhotoTranslateGuardTask(activity, mp, 0));
                        return;
                    }
                }
        }
    }
}
