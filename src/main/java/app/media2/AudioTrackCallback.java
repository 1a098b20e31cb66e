/*
 * Relays AudioTrack stream events for the renderer held by the owner TaskHolder. When the track
 * asks for more data or is torn down, the callback sends message 2 to the player's handler, and
 * both callbacks follow the same guarded path.
 */
package app.media2;

import android.media.AudioTrack;

import app.core.TaskHolder;
import app.imagerec.ImageRecognitionBleHandler;
import app.receiver.PlaybackUi;

public final class AudioTrackCallback extends AudioTrack.StreamEventCallback {

    public final TaskHolder owner;

    public AudioTrackCallback(TaskHolder taskHolder) {
        this.owner = taskHolder;
    }

    public final void onDataRequest(AudioTrack audioTrack, int i8) {
        // Events from any track other than the renderer's current one are ignored, so a replaced
        // track cannot signal the player.
        if (audioTrack.equals(((AudioRenderer) this.owner.target).audioTrack)) {
            AudioRenderer audioRenderer = (AudioRenderer) this.owner.target;
            ImageRecognitionBleHandler imageRecognitionBleHandler = audioRenderer.listener;
            // Nothing is sent without a listener or while the renderer is not playing, and a
            // missing wakeup listener also stops the chain.
            if (imageRecognitionBleHandler == null || !audioRenderer.playing) {
                return;
            }
            renderer.AudioRenderer mediaSession = (renderer.AudioRenderer) imageRecognitionBleHandler.target;
            PlaybackUi playbackUi = mediaSession.wakeupListener;
            if (playbackUi != null) {
                playbackUi.player.handler.sendEmptyMessage(2);
            }
        }
    }

    public final void onTearDown(AudioTrack audioTrack) {
        if (audioTrack.equals(((AudioRenderer) this.owner.target).audioTrack)) {
            AudioRenderer audioRenderer = (AudioRenderer) this.owner.target;
            ImageRecognitionBleHandler imageRecognitionBleHandler = audioRenderer.listener;
            if (imageRecognitionBleHandler == null || !audioRenderer.playing) {
                return;
            }
            renderer.AudioRenderer mediaSession = (renderer.AudioRenderer) imageRecognitionBleHandler.target;
            PlaybackUi playbackUi = mediaSession.wakeupListener;
            if (playbackUi != null) {
                playbackUi.player.handler.sendEmptyMessage(2);
            }
        }
    }
}
