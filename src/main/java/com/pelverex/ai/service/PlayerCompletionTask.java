/*
 * Applies one of three playback callbacks to the fragment held by the player's listener, chosen by
 * the state given at construction: 0 stops and rewinds to 0 ms, 1 marks completion, any other
 * value marks a start. Each branch sets the playing and paused flags, cancels pending updates and
 * then refreshes the adapter so the list shows the new state.
 */
package com.pelverex.ai.service;

import android.util.Log;

import app.audio.ui.BleAudioFragment;

public final class PlayerCompletionTask implements Runnable {

    public final int state;
    public final AudioPlayer owner;

    public PlayerCompletionTask(AudioPlayer audioPlayer, int i) {
        this.state = i;
        this.owner = audioPlayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.state) {
            case 0:
                // The listener's target is cast to BleAudioFragment, so any other target type
                // throws ClassCastException.
                BleAudioFragment fragment = (BleAudioFragment) this.owner.listener.target;
                fragment.isPlaying = false;
                fragment.isPaused = false;
                fragment.playbackPositionMs = 0;
                fragment.cancelPendingUpdates();
                fragment.notifyAdapter();
                Log.i("AudioProgress", "\u64ad\u653e\u72b6\u6001\u56de\u8c03: STOP, \u8fdb\u5ea6\u5df2\u91cd\u7f6e");
                break;
            case 1:
                BleAudioFragment fragment2 = (BleAudioFragment) this.owner.listener.target;
                fragment2.isPlaying = false;
                fragment2.isPaused = false;
                // The decoder position is read first and replaces the shown position only when
                // above zero, so a read of 0 keeps the last known position.
                fragment2.readDecoderPosition();
                if (fragment2.decodedPositionMs > 0) {
                    fragment2.playbackPositionMs = fragment2.decodedPositionMs;
                }
                fragment2.cancelPendingUpdates();
                fragment2.notifyAdapter();
                Log.i("AudioProgress", "\u64ad\u653e\u72b6\u6001\u56de\u8c03: COMPLETE, pos=" + fragment2.playbackPositionMs + "ms, duration=" + fragment2.decodedPositionMs + "ms");
                break;
            default:
                BleAudioFragment fragment3 = (BleAudioFragment) this.owner.listener.target;
                fragment3.isPlaying = true;
                fragment3.isPaused = false;
                fragment3.readDecoderPosition();
                fragment3.cancelPendingUpdates();
                // Only the start branch posts the status runnable on the main handler, and it does
                // so after pending updates are cancelled.
                fragment3.mainHandler.post(fragment3.updateStatusRunnable);
                fragment3.notifyAdapter();
                Log.i("AudioProgress", "\u64ad\u653e\u72b6\u6001\u56de\u8c03: START, duration=" + fragment3.decodedPositionMs + "ms");
                break;
        }
    }
}
