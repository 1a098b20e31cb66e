/*
 * Completion listener for one TTS MediaPlayer. It always releases the player and deletes its audio
 * file. It runs onDone only while the captured requestId still equals TtsPlayer.requestId, so a
 * playback replaced by a newer speak call never fires its stale callback.
 */
package com.pelverex.ai.util;

import android.media.MediaPlayer;

import java.io.File;

public final class TtsCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayer player;
    public final File file;
    public final int requestId;
    public final Runnable onDone;

    public TtsCompletionListener(MediaPlayer player, File file, int requestId, Runnable onDone) {
        this.player = player;
        this.file = file;
        this.requestId = requestId;
        this.onDone = onDone;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        TtsPlayer.releasePlayer(player);
        TtsPlayer.deleteAudioFile(file);
        if (requestId == TtsPlayer.requestId) {
            TtsPlayer.runCallback(onDone);
        }
    }
}
