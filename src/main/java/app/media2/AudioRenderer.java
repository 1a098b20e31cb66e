/*
 * The audio sink of an audio renderer, as its AudioTrack stream callback sees it: the track it
 * currently plays to, the listener it reports to (whose target is the renderer.AudioRenderer) and
 * whether it is playing.
 */
package app.media2;

import android.media.AudioTrack;

import app.imagerec.ImageRecognitionBleHandler;

public class AudioRenderer {
    public AudioTrack audioTrack;
    public ImageRecognitionBleHandler listener;
    public boolean playing;
}
