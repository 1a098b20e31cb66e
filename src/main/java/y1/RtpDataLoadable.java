/*
 * Stand-in for the RTSP module's RtpDataLoadable (ExoPlayer's RTSP module is not served here): the
 * loadable that reads one track's RTP packets. track is the track it loads, eventListener holds
 * the load info told when the transport is ready; seekPositionUs is the position to seek to and
 * nextRtpTimestamp the RTP timestamp of the track start (C.TIME_UNSET when none). This build has
 * no RTP receiver, so nothing is ever read.
 */
package y1;

import com.google.android.exoplayer2.C;
import com.pelverex.ai.service.ValueHolder;

public final class RtpDataLoadable implements O1.LoadTask {

    public final int trackId;
    public final RtspMediaTrack track;
    public final ValueHolder eventListener;
    public final RtpExtractor extractor;
    public long seekPositionUs = C.TIME_UNSET;
    public long nextRtpTimestamp = C.TIME_UNSET;
    public boolean canceled;

    public RtpDataLoadable(int trackId, RtspMediaTrack track, ValueHolder eventListener) {
        this.trackId = trackId;
        this.track = track;
        this.eventListener = eventListener;
        this.extractor = new RtpExtractor();
    }

    public void cancelLoad() {
        canceled = true;
    }
}
