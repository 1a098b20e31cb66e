/*
 * Cleans up after one Azure TTS playback. When the player reports completion, it releases the
 * player stored at construction, deletes the audio file if it still exists, and clears the
 * activity's mediaPlayer field.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public final class AzureTtsCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayer player;

    public AzureTtsCompletionListener(ImageRecognitionActivity activity, MediaPlayer mediaPlayer, File file) {
        this.activity = activity;
        this.player = mediaPlayer;
        this.audioFile = file;
    }
    public final File audioFile;
    public final ImageRecognitionActivity activity;
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        MediaPlayer m = this.player;
        Log.d("ImageRecognitionActivity", "Azure TTS播放完成");
        // Release failures are swallowed, so the file deletion and the field reset still happen.
        try {
            m.release();
        } catch (Exception ignored) {
        }

        File file = this.audioFile;
        if(file.exists()) {
            file.delete();
        }

        activity.mediaPlayer = null;
    }
}
