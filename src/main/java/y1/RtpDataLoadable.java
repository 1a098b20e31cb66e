/*
 * Stand-in for the RTSP module's RtpDataLoadable (ExoPlayer's RTSP module is not served here): the
 * loadable that reads one track's RTP packets. track is the track it loads, c holds the load info
 * told when the transport is ready, g the extractor, i the position to seek to and j the RTP
 * timestamp of the track start (C.TIME_UNSET when none). This build has no RTP receiver, so nothing
 * is ever read.
 */
package y1;

import com.google.android.exoplayer2.C;
import com.pelverex.ai.service.ValueHolder;

public final class RtpDataLoadable implements O1.C_2 {

    public final int trackId;
    public final RtspMediaTrack track;
    public final ValueHolder c;
    public final RtpExtractor g;
    public long i = C.TIME_UNSET;
    public long j = C.TIME_UNSET;
    public boolean canceled;

    public RtpDataLoadable(int trackId, RtspMediaTrack track, ValueHolder eventListener) {
        this.trackId = trackId;
        this.track = track;
        this.c = eventListener;
        this.g = new RtpExtractor();
    }

    public void cancelLoad() {
        canceled = true;
    }
}
