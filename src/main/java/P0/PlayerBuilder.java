/*
 * Project player builder (ExoPlayer.Builder in the project's form): build() builds an ExoPlayer for
 * the context and wraps it in the app's PlaybackController.
 */
package P0;

import android.content.Context;

import app.receiver.PlaybackController;

import com.google.android.exoplayer2.ExoPlayer;

public final class PlayerBuilder {

    public final Context context;

    public PlayerBuilder(Context context) {
        this.context = context;
    }

    public PlaybackController build() {
        return new PlaybackController(new ExoPlayer.Builder(context).build());
    }
}
