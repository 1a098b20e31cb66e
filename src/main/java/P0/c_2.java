/*
 * Project audio-focus manager (ExoPlayer's AudioFocusManager in the project's form): c is the
 * listener its player commands go to, b(state) records the focus state (0 none, 1 gained,
 * 2 lost for a while, 3 lost for a while with ducking) and a() gives focus up.
 */
package P0;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

public class c_2 {

    public final AudioManager audioManager;
    public final b_2 listener;
    public E_2 c;
    public int state;

    public c_2(Context context, Handler eventHandler, E_2 playerControl) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.listener = new b_2(this, eventHandler);
        this.c = playerControl;
    }

    public void b(int state) {
        this.state = state;
    }

    /** Gives audio focus up. */
    public void a() {
        if (state == 0) {
            return;
        }
        audioManager.abandonAudioFocus(listener);
        b(0);
    }
}
