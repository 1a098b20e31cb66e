/*
 * Completion callback for a synthesized WAV reply played through MediaPlayer. It clears the TTS
 * flags, restores the TTS volume and returns the view to idle. It then releases the player,
 * deletes the temporary file and clears the view's mediaPlayer reference.
 */
package com.pelverex.ai.view;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public final class WavCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VoiceCommandView owner;
    public final MediaPlayer player;
    public final File tempFile;
    public final String text;

    public WavCompletionListener(VoiceCommandView owner, String text, MediaPlayer player, File tempFile) {
        this.owner = owner;
        this.text = text;
        this.player = player;
        this.tempFile = tempFile;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        VoiceCommandView view = this.owner;
        String reply = this.text;
        MediaPlayer player = this.player;
        File file = this.tempFile;
        Log.d("DraggableComponent", "TTS WAV播放完成");
        VoiceCommandView.resetTtsFlags();
        view.restoreTtsVolume();
        // The image-recognition wait notice is followed by a longer task, so finishing it must not
        // send the view back to idle. A null currentState also skips the return.
        if (view.currentState != null && !"智能图像识别中，请稍等三十秒".equals(reply)) {
            Log.d("DraggableComponent", "TTS播放完成，触发returnToIdle(" + view.currentState + ")");
            view.returnToIdle(view.currentState);
        }
        // Release errors are swallowed so the file cleanup and the reset of mediaPlayer still
        // happen.
        try {
            player.release();
        } catch (Exception ignored) {
        }
        if (file != null && file.exists()) {
            file.delete();
        }
        view.mediaPlayer = null;
    }
}
