/*
 * Project player builder (ExoPlayer.Builder in the project's form): a() builds an ExoPlayer for the
 * context and wraps it in the app's PlaybackController.
 */
package P0;

import android.content.Context;

import app.receiver.PlaybackController;

import com.google.android.exoplayer2.ExoPlayer;

public final class q_2 {

    public final Context context;

    public q_2(Context context) {
        this.context = context;
    }

    public PlaybackController a() {
        return new PlaybackController(new ExoPlayer.Builder(context).build());
    }
}
