/*
 * The video-size event sent to a player's listeners: each is told the new size.
 */
package app.receiver;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;

public final class PlayerEvent implements ListenerSet.Event<Player.Listener> {
    public final VideoSize videoSize;

    public PlayerEvent(VideoSize videoSize) {
        this.videoSize = videoSize;
    }

    @Override
    public void invoke(Player.Listener listener) {
        listener.onVideoSizeChanged(videoSize);
    }
}
