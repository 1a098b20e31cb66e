/*
 * Error listener for one TTS MediaPlayer. It logs what and extra, releases the player and deletes
 * the audio file. It runs onDone only if this request is still the newest one in TtsPlayer.
 */
package com.pelverex.ai.util;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public final class TtsErrorListener implements MediaPlayer.OnErrorListener {
    public final MediaPlayer player;
    public final File file;
    public final int requestId;
    public final Runnable onDone;

    public TtsErrorListener(MediaPlayer player, File file, int requestId, Runnable onDone) {
        this.player = player;
        this.file = file;
        this.requestId = requestId;
        this.onDone = onDone;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("VoiceSpeak", "TTS 播放错误: what=" + what + ", extra=" + extra);
        TtsPlayer.releasePlayer(player);
        TtsPlayer.deleteAudioFile(file);
        if (requestId == TtsPlayer.requestId) {
            TtsPlayer.runCallback(onDone);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and the callback cannot run twice.
        return true;
    }
}
