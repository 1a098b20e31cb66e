/*
 * AudioTrack stream events of an offloaded track, for the audio sink held by the owner (kind 7:
 * target is the sink). When the track asks for more data or is torn down while the sink plays, the
 * renderer's wakeup listener sends message 2 (do some work) to the player's handler.
 */
package audio;

import android.media.AudioTrack;

import app.imagerec.ImageRecognitionBleHandler;
import app.media2.AudioRenderer;
import app.receiver.PlaybackUi;

import core.AddressManager;

public final class StreamCallback extends AudioTrack.StreamEventCallback {
    public final AddressManager owner;

    public StreamCallback(AddressManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDataRequest(AudioTrack track, int sizeInFrames) {
        wakePlayer(track);
    }

    @Override
    public void onTearDown(AudioTrack track) {
        wakePlayer(track);
    }

    private void wakePlayer(AudioTrack track) {
        AudioRenderer sink = (AudioRenderer) this.owner.target;
        if (!track.equals(sink.audioTrack)) {
            return;
        }
        ImageRecognitionBleHandler listener = sink.listener;
        if (listener == null || !sink.playing) {
            return;
        }
        PlaybackUi wakeup = ((renderer.AudioRenderer) listener.target).wakeupListener;
        if (wakeup != null) {
            wakeup.player.handler.sendEmptyMessage(2);
        }
    }
}
