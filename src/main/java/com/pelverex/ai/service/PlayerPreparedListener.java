/*
 * Reacts to a MediaPlayer finishing preparation by updating the shared MusicCreationManager: it
 * sets the manager's isPrepared and isPlaying flags, starts the player, calls the manager's
 * notification and state-update methods, then reschedules the manager's watchdog on its handler.
 */
package com.pelverex.ai.service;

import android.media.MediaPlayer;
import android.os.Handler;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

    public final MusicCreationManager manager;

    public PlayerPreparedListener(MusicCreationManager musicCreationManager) {
        this.manager = musicCreationManager;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        MusicCreationManager musicCreationManager = this.manager;
        // isPrepared is set before onPlayerPrepared runs, and isPlaying before the notify and
        // update calls, so each of them already sees the new state.
        musicCreationManager.prepared = true;
        musicCreationManager.requestAudioFocus();
        mediaPlayer.start();
        musicCreationManager.playing = true;
        musicCreationManager.notifyListeners();
        musicCreationManager.notifyProgress();
        // Restart the watchdog so it first fires 500 ms after playback begins.
        Handler handler = musicCreationManager.mainHandler;
        Runnable sessionWatchdog = musicCreationManager.progressTicker;
        handler.removeCallbacks(sessionWatchdog);
        handler.postDelayed(sessionWatchdog, 500L);
    }
}
