/*
 * Error counterpart of WavCompletionListener for the same playback. After logging what and extra,
 * it runs the same cleanup: flag reset, volume restore, return to idle unless the reply is the
 * image-recognition wait notice, player release and temporary-file removal.
 */
package com.pelverex.ai.view;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public final class WavErrorListener implements MediaPlayer.OnErrorListener {
    public final VoiceCommandView owner;
    public final MediaPlayer player;
    public final File tempFile;
    public final String text;

    public WavErrorListener(VoiceCommandView owner, String text, MediaPlayer player, File tempFile) {
        this.owner = owner;
        this.text = text;
        this.player = player;
        this.tempFile = tempFile;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        VoiceCommandView view = this.owner;
        String reply = this.text;
        MediaPlayer player = this.player;
        File file = this.tempFile;
        Log.e("DraggableComponent", "TTS WAV播放错误: what=" + what + ", extra=" + extra);
        VoiceCommandView.resetTtsFlags();
        view.restoreTtsVolume();
        if (view.currentState != null && !"智能图像识别中，请稍等三十秒".equals(reply)) {
            view.returnToIdle(view.currentState);
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
        if (file != null && file.exists()) {
            file.delete();
        }
        view.mediaPlayer = null;
        // Returning true marks the error as handled. MediaPlayer calls the OnCompletionListener
        // after an error only when this returns false, so the cleanup does not run a second time.
        return true;
    }
}
