/*
 * Project audio-focus manager (ExoPlayer's AudioFocusManager in the project's form): playerControl
 * is the listener its player commands go to, setAudioFocusState(state) records the focus state
 * (0 none, 1 gained, 2 lost for a while, 3 lost for a while with ducking) and abandonAudioFocus()
 * gives focus up.
 */
package P0;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

public class AudioFocusManager {

    public final AudioManager audioManager;
    public final AudioFocusListener listener;
    public AudioFocusPlayerControl playerControl;
    public int state;

    public AudioFocusManager(Context context, Handler eventHandler, AudioFocusPlayerControl playerControl) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.listener = new AudioFocusListener(this, eventHandler);
        this.playerControl = playerControl;
    }

    public void setAudioFocusState(int state) {
        this.state = state;
    }

    /** Gives audio focus up. */
    public void abandonAudioFocus() {
        if (state == 0) {
            return;
        }
        audioManager.abandonAudioFocus(listener);
        setAudioFocusState(0);
    }
}
