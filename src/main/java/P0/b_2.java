/*
 * Project audio-focus listener (ExoPlayer's AudioFocusManager listener in the project's form): b is
 * the manager; each focus change is posted to the handler as a kind-1 DispatchRunnable.
 */
package P0;

import android.media.AudioManager;
import android.os.Handler;

import app.dispatch2.DispatchRunnable;

public class b_2 implements AudioManager.OnAudioFocusChangeListener {

    public final c_2 b;
    public final Handler handler;

    public b_2(c_2 manager, Handler handler) {
        this.b = manager;
        this.handler = handler;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        handler.post(new DispatchRunnable(focusChange, 1, this));
    }
}
