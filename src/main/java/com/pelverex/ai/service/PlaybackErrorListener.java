/*
 * One error listener serves AudioPlayer in mode 0 and MusicCreationManager in any other mode; the
 * owner must match the mode for the cast to succeed. Both branches return true, which tells
 * MediaPlayer the error was handled, so it does not go on to call the completion listener.
 */
package com.pelverex.ai.service;

import android.media.MediaPlayer;
import android.util.Log;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final Object owner;

    public PlaybackErrorListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (this.mode) {
            case 0:
                AudioPlayer audioPlayer = (AudioPlayer) this.owner;
                audioPlayer.mediaPlaying = false;
                audioPlayer.notifyError("播放错误: " + what + ", " + extra);
                Log.e("AudioPlayer", "音频播放错误: what=" + what + ", extra=" + extra);
                return true;
            default:
                MusicCreationManager musicCreationManager = (MusicCreationManager) this.owner;
                musicCreationManager.getClass();
                Log.w("MusicCreationManager", "MediaPlayer error what=" + what + " extra=" + extra);
                musicCreationManager.notifyError("播放失败，文件可能已损坏");
                // The player is released before listeners and progress are notified, so they are
                // told only after the release.
                musicCreationManager.releasePlayer();
                musicCreationManager.notifyListeners();
                musicCreationManager.notifyProgress();
                return true;
        }
    }
}
