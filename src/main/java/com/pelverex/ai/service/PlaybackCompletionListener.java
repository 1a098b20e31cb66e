/*
 * One completion listener serves two owners, told apart by mode. Mode 0 casts the owner to
 * AudioPlayer and any other mode casts it to MusicCreationManager. The owner passed in must match
 * the mode, or the cast throws ClassCastException.
 */
package com.pelverex.ai.service;

import android.media.MediaPlayer;
import android.util.Log;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final Object owner;

    public PlaybackCompletionListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                AudioPlayer audioPlayer = (AudioPlayer) this.owner;
                audioPlayer.mediaPlaying = false;
                if (audioPlayer.listener != null) {
                    // The state callback is posted to the player's main-thread handler, and only
                    // when a listener is set.
                    audioPlayer.mainHandler.post(new PlaybackStateRunnable(audioPlayer, 1));
                }
                Log.i("AudioPlayer", "音频播放完成");
                return;
            default:
                MusicCreationManager musicCreationManager = (MusicCreationManager) this.owner;
                musicCreationManager.playing = false;
                musicCreationManager.currentId = null;
                // Playback state is reset before listeners hear of it. The progress ticker is
                // removed so no further ticks arrive, and audio focus is given up if a request
                // exists. Then listeners and progress are notified.
                musicCreationManager.seekPosition = -1;
                musicCreationManager.mainHandler.removeCallbacks(musicCreationManager.progressTicker);
                if (musicCreationManager.audioManager != null && musicCreationManager.focusRequest != null) {
                    musicCreationManager.audioManager.abandonAudioFocusRequest(musicCreationManager.focusRequest);
                }
                musicCreationManager.notifyListeners();
                musicCreationManager.notifyProgress();
                return;
        }
    }
}
