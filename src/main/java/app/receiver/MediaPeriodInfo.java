/*
 * The controller's playback info (ExoPlayer's internal PlaybackInfo in the project's form): the
 * timeline, the playing period and the position in it, with the position a seek asked for.
 */
package app.receiver;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

public class MediaPeriodInfo {

    public final Timeline timeline;
    public final MediaSource.MediaPeriodId periodId;
    public final long positionUs;
    public final long requestedPositionUs;

    public MediaPeriodInfo(Timeline timeline, MediaSource.MediaPeriodId periodId, long positionUs, long requestedPositionUs) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.positionUs = positionUs;
        this.requestedPositionUs = requestedPositionUs;
    }
}
