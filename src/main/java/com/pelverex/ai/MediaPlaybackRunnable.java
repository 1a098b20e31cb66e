/*
 * Starts and guards TTS and audio playback for DialogueTranslationActivity; each instance holds
 * one MediaPlayer and an action code. The branches chain together. Action 0 starts the TTS player
 * and, when a Bluetooth SCO manager exists, queues action 2 to run once SCO is ready. Action 2
 * pauses the player and hands action 3 to playTtsWithAudioRoute, and action 3 resumes playback.
 * Every start first checks that the player is still the activity's current one, so a player that
 * has since been replaced is never started.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import androidx.recyclerview.widget.TextHelpers;

import com.pelverex.ai.service.BluetoothScoManager;

public final class MediaPlaybackRunnable implements Runnable {
    public final int action;
    public final DialogueTranslationActivity activity;
    public final MediaPlayer mediaPlayer;

    public MediaPlaybackRunnable(DialogueTranslationActivity dialogueTranslationActivity, MediaPlayer mediaPlayer, int i) {
        this.action = i;
        this.activity = dialogueTranslationActivity;
        this.mediaPlayer = mediaPlayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        DialogueTranslationActivity dialogueTranslationActivity = this.activity;
        switch (this.action) {
            case 0:
                // A stale runnable, whose player has since been replaced in player, does
                // nothing.
                if (dialogueTranslationActivity.player == mediaPlayer) {
                    try {
                        mediaPlayer.start();
                    } catch (Exception e) {
                        TextHelpers.m(e, new StringBuilder("启动播放失败: "), "DialogueTranslationActivity");
                    }
                    BluetoothScoManager bluetoothScoManager = dialogueTranslationActivity.bluetoothManager;
                    if (bluetoothScoManager != null) {
                        // The SCO wait is registered even if start() threw, because that exception
                        // is only passed to TextHelpers.m.
                        bluetoothScoManager.waitForScoThenRun(new MediaPlaybackRunnable(dialogueTranslationActivity, mediaPlayer, 2));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (dialogueTranslationActivity.replyPlayer == mediaPlayer) {
                    try {
                        mediaPlayer.start();
                    } catch (Exception e) {
                        // If the reply player cannot start, stopPlayback is called directly,
                        // so the activity's end-of-playback path still runs.
                        dialogueTranslationActivity.stopPlayback();
                    }
                }
                return;
            case 2:
                // pause while the audio route switches, then resume through case 3
                int i = DialogueTranslationActivity.INIT_VALUE;
                dialogueTranslationActivity.getClass();
                try {
                    // pause() is called only on a playing player. Any exception is caught, and the
                    // route switch below still goes ahead.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } catch (Exception e2) {
                    TextHelpers.m(e2, new StringBuilder("守护暂停失败: "), "DialogueTranslationActivity");
                }
                // bluetoothManager is not null-checked here. In the shown code, action 2 is created
                // only by case 0, after that case has checked bluetoothManager for null.
                dialogueTranslationActivity.bluetoothManager.playTtsWithAudioRoute(new MediaPlaybackRunnable(dialogueTranslationActivity, mediaPlayer, 3));
                return;
            default:
                // This is the same staleness check as case 0: the resume is skipped if another TTS
                // player has taken over.
                if (dialogueTranslationActivity.player == mediaPlayer) {
                    try {
                        mediaPlayer.start();
                        return;
                    } catch (Exception e3) {
                        TextHelpers.m(e3, new StringBuilder("守护续播失败: "), "DialogueTranslationActivity");
                        return;
                    }
                }
                return;
        }
    }
}
