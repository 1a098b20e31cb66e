/*
 * Delivers one audio renderer event to the listener of an event dispatcher, on the dispatcher's
 * handler. Type 6: the audio sink reported an error.
 */
package renderer;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;

import sytafen.retrofit2.MultiCallbackHolder;

public final class EventTask implements Runnable {
    public final int type;
    public final Object value;
    public final MultiCallbackHolder dispatcher;

    public EventTask(int type, Object value, MultiCallbackHolder dispatcher) {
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
