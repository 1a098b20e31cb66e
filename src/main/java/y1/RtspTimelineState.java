/*
 * Stand-in for the timeline state of the RTSP module's RtspMediaSource (ExoPlayer's RTSP module is
 * not served here): n the duration in us, o whether it can seek, p whether it is live, q whether
 * the timeline is still a placeholder. t() builds the timeline from them.
 */
package y1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;

public final class RtspTimelineState {

    public final MediaItem mediaItem;
    public long n = C.TIME_UNSET;
    public boolean o;
    public boolean p;
    public boolean q = true;
    public Timeline timeline;

    public RtspTimelineState(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /** Refreshes the timeline after the session timing changed. */
    public void t() {
        timeline = new SinglePeriodTimeline(n, o, false, p, null, mediaItem);
    }
}
