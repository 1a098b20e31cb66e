/*
 * Error callback for a MediaPlayer that ImageRecognitionActivity plays from a temporary file. On
 * error it logs the code, releases the player, deletes the file and clears the activity's player
 * reference.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public final class TtsErrorListener implements MediaPlayer.OnErrorListener {
    public final ImageRecognitionActivity activity;
    public final File tempFile;
    public final MediaPlayer player;

    public TtsErrorListener(ImageRecognitionActivity activity, MediaPlayer player, File tempFile) {
        this.activity = activity;
        this.player = player;
        this.tempFile = tempFile;
    }

    // Azure语音播放失败时的处理
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        File file = this.tempFile;
        MediaPlayer player = this.player;
        int state = ImageRecognitionActivity.ZERO_DEFAULT;
        this.activity.getClass();
        Log.e("ImageRecognitionActivity", "Azure TTS播放错误: " + what);
        try {
            // Exceptions from release are swallowed, so deleting the file and clearing the
            // reference still happen.
            player.release();
        } catch (Exception exception) {
        }
        if (file.exists()) {
            file.delete();
        }
        // The activity's field is set to null whether or not it still points at this player.
        this.activity.mediaPlayer = null;
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
