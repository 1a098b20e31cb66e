/*
 * An audio renderer as its audio sink sees it: the dispatcher its events are reported through
 * (b: the listener's Handler, c: the AudioRendererEventListener).
 */
package renderer;

import sytafen.retrofit2.M_2;

public class AudioRenderer {
    public M_2 eventDispatcher;
    /** Woken when the sink can take more data (set by the player; null when none). */
    public app.receiver.PlaybackUi wakeupListener;
}
