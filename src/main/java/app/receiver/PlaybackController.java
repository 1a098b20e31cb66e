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
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

/**
 * ForwardingPlayer passes Player calls on to exoPlayer; release is the overridden one here.
 */
public class PlaybackController extends ForwardingPlayer {
    public final ExoPlayer exoPlayer;
    /**
     * This set is separate from the ExoPlayer's own listeners, and events reach it only through
     * the bridge listener added in the constructor and through updatePlaybackInfo.
     */
    public final ListenerSet<Player.Listener> listeners;
    public final AnalyticsCollector analytics;
    /**
     * The same collector object as analytics, kept under a second name.
     */
    public final AnalyticsCollector analyticsCollector;
    public VideoSize videoSize = VideoSize.UNKNOWN;
    /** The output (surface) the video is rendered to, as reported with the first frame. */
    public Object currentArgument;
    private boolean released;
    /** Playback-info updates (MessageTask kind 1): operations not yet acknowledged, and what the
     * update finally applied reports. */
    public int pendingOperationAcks;
    public boolean pendingDiscontinuity;
    public int pendingDiscontinuityReason;
    public int pendingChangeReason;
    /**
     * It starts with an empty timeline and a fresh period uid, so the first update bringing a
     * non-empty timeline counts as a timeline change.
     */
    public MediaPeriodInfo playbackInfo = new MediaPeriodInfo(Timeline.EMPTY, new MediaSource.MediaPeriodId(new Object()), 0L, 0L);
    public int maskingWindowIndex = -1;
    public long maskingPositionMs;
    public final List<MediaPeriodHolder> mediaPeriodHolders = new ArrayList<>();
    public final Timeline.Period period = new Timeline.Period();

    public PlaybackController(Context context) {
        this(new ExoPlayer.Builder(context).build());
    }

    public PlaybackController(ExoPlayer exoPlayer) {
        super(exoPlayer);
        this.exoPlayer = exoPlayer;
        this.analytics = exoPlayer.getAnalyticsCollector();
        this.analyticsCollector = analytics;
        // Bound to the main looper; after each batch of events it calls onEvents once, with the
        // flags of every event in that batch.
        this.listeners = new ListenerSet<>(Looper.getMainLooper(), Clock.DEFAULT,
                (listener, flags) -> listener.onEvents(this, new Player.Events(flags)));
        // 把播放器的事件转给 listeners 里的监听者
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // sendEvent queues and flushes at once, so each bridged callback reaches listeners
                // as its own batch; only these five events are bridged.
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
                // The field is set before listeners run, so a listener reading videoSize sees the
                // new size.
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
        // setMediaItem replaces the whole playlist, and prepare then starts loading it.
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
        // A player never prepared, or stopped or failed, is in STATE_IDLE and counts as inactive.
        return !released && exoPlayer.getPlaybackState() != Player.STATE_IDLE;
    }

    /** 耳机拔出等"音频变吵"时暂停 */
    public void onAudioBecomingNoisy() {
        // Pausing through playWhenReady keeps the position and buffered media.
        exoPlayer.setPlayWhenReady(false);
    }

    /** Takes the new playback info and tells the listeners of a changed timeline and of a position
     * discontinuity. */
    public void updatePlaybackInfo(MediaPeriodInfo info, int timelineChangeReason, int playWhenReadyChangeReason, boolean seekProcessed, boolean positionDiscontinuity, int discontinuityReason, long discontinuityWindowStartPositionUs, int oldMaskingMediaItemIndex, boolean repeatCurrentMediaItem) {
        MediaPeriodInfo previous = playbackInfo;
        playbackInfo = info;
        // Timelines are compared with equals, so an update carrying a content-equal timeline sends
        // no change event.
        if (!previous.timeline.equals(info.timeline)) {
            listeners.queueEvent(Player.EVENT_TIMELINE_CHANGED, l -> l.onTimelineChanged(info.timeline, timelineChangeReason));
        }
        if (positionDiscontinuity) {
            listeners.queueEvent(Player.EVENT_POSITION_DISCONTINUITY, l -> l.onPositionDiscontinuity(discontinuityReason));
        }
        // Both queued events go out here in order, timeline first, followed by one onEvents call
        // carrying both flags.
        listeners.flushEvents();
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        released = true;
        // After the ListenerSet is released no further events reach app listeners, even those the
        // bridge still forwards while ExoPlayer shuts down.
        listeners.release();
        super.release();
    }
}
