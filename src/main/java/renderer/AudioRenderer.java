/*
 * An audio renderer as its audio sink sees it: the dispatcher its events are reported through
 * (b: the listener's Handler, c: the AudioRendererEventListener).
 */
package renderer;

import sytafen.retrofit2.MultiCallbackHolder;

public class AudioRenderer {
    public MultiCallbackHolder eventDispatcher;
    /** Woken when the sink can take more data (set by the player; null when none). */
    public app.receiver.PlaybackUi wakeupListener;
}
