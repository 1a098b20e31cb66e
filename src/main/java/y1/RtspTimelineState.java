/*
 * Stand-in for the timeline state of the RTSP module's RtspMediaSource (ExoPlayer's RTSP module is
 * not served here): the duration in us, whether it can seek, whether it is live and whether the
 * timeline is still a placeholder. refreshTimeline() builds the timeline from them.
 */
package y1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;

public final class RtspTimelineState {

    public final MediaItem mediaItem;
    public long timelineDurationUs = C.TIME_UNSET;
    public boolean timelineIsSeekable;
    public boolean timelineIsLive;
    public boolean timelineIsPlaceholder = true;
    public Timeline timeline;

    public RtspTimelineState(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /** Refreshes the timeline after the session timing changed. */
    public void refreshTimeline() {
        timeline = new SinglePeriodTimeline(timelineDurationUs, timelineIsSeekable, false, timelineIsLive, null, mediaItem);
    }
}
