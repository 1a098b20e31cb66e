/*
 * The app's video player: an ExoPlayer (built for the given context) behind the Player interface,
 * so it can be handed to a PlayerView. Listeners added to `listeners` receive the player's events
 * on the main thread; `analytics` is the player's analytics collector.
 */
package app.receiver;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;

public class PlaybackController extends ForwardingPlayer {
    public final ExoPlayer exoPlayer;
    public final ListenerSet<Player.Listener> listeners;
    public final AnalyticsCollector analytics;
    public final AnalyticsCollector analyticsCollector;
    public VideoSize videoSize = VideoSize.UNKNOWN;
    private boolean released;

    public PlaybackController(Context context) {
        this(new ExoPlayer.Builder(context).build());
    }

    public PlaybackController(ExoPlayer exoPlayer) {
        super(exoPlayer);
        this.exoPlayer = exoPlayer;
        this.analytics = exoPlayer.getAnalyticsCollector();
        this.analyticsCollector = analytics;
        this.listeners = new ListenerSet<>(Looper.getMainLooper(), Clock.DEFAULT,
                (listener, flags) -> listener.onEvents(this, new Player.Events(flags)));
        // 把播放器的事件转给 listeners 里的监听者
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                listeners.sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED, l -> l.onPlaybackStateChanged(state));
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                listeners.sendEvent(Player.EVENT_IS_PLAYING_CHANGED, l -> l.onIsPlayingChanged(isPlaying));
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                listeners.sendEvent(Player.EVENT_PLAYER_ERROR, l -> l.onPlayerError(error));
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                videoSize = size;
                listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, l -> l.onVideoSizeChanged(size));
            }

            @Override
            public void onRenderedFirstFrame() {
                listeners.sendEvent(Player.EVENT_RENDERED_FIRST_FRAME, Player.Listener::onRenderedFirstFrame);
            }
        });
    }

    /** 设置要播放的内容并准备 */
    public void setPlaybackItem(MediaItem item) {
        exoPlayer.setMediaItem(item);
        exoPlayer.prepare();
    }

    public void preparePlayback() {
        exoPlayer.prepare();
    }

    public void startPlayback() {
        exoPlayer.play();
    }

    /** 未释放且有内容可播 */
    public boolean isActive() {
        return !released && exoPlayer.getPlaybackState() != Player.STATE_IDLE;
    }

    /** 耳机拔出等"音频变吵"时暂停 */
    public void onAudioBecomingNoisy() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        released = true;
        listeners.release();
        super.release();
    }
}
