/*
 * Receives AUDIO_BECOMING_NOISY (headphones unplugged) while TtsDeviceSession keeps it registered
 * and hands the event to the player's listener on the player's handler, so playback pauses there.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;

import app.receiver.ListenerHolder;

import com.pelverex.ai.service.TtsDeviceSession;

public final class AudioNoisyReceiver extends BroadcastReceiver implements Runnable {
    public final TtsDeviceSession session;
    public final Handler eventHandler;
    public final ListenerHolder listener;

    public AudioNoisyReceiver(TtsDeviceSession session, Handler eventHandler, ListenerHolder listener) {
        this.session = session;
        this.eventHandler = eventHandler;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            eventHandler.post(this);
        }
    }

    @Override
    public void run() {
        // The session's connected flag mirrors registration; an event that arrives after
        // unregistering is dropped.
        if (session.connected && listener.controller != null) {
            listener.controller.onAudioBecomingNoisy();
        }
    }
}
