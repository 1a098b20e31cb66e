/*
 * Delivers one audio renderer event to the listener of an event dispatcher, on the dispatcher's
 * handler. Type 6: the audio sink reported an error.
 */
package renderer;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;

import sytafen.retrofit2.M_2;

public final class EventTask implements Runnable {
    public final int type;
    public final Object value;
    public final M_2 dispatcher;

    public EventTask(int type, Object value, M_2 dispatcher) {
        this.type = type;
        this.value = value;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        AudioRendererEventListener listener = (AudioRendererEventListener) dispatcher.c;
        if (type == 6) {
            listener.onAudioSinkError((Exception) value);
        }
    }
}
