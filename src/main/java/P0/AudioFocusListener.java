/*
 * Project audio-focus listener (ExoPlayer's AudioFocusManager listener in the project's form): it
 * belongs to the manager; each focus change is posted to the handler as a kind-1 DispatchRunnable.
 */
package P0;

import android.media.AudioManager;
import android.os.Handler;

import app.dispatch2.DispatchRunnable;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final AudioFocusManager manager;
    public final Handler handler;

    public AudioFocusListener(AudioFocusManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        handler.post(new DispatchRunnable(focusChange, 1, this));
    }
}
