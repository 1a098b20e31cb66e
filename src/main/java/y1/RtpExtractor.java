/*
 * Stand-in for the RTSP module's RtpExtractor (ExoPlayer's RTSP module is not served here): the
 * first RTP timestamp i and sequence number j a PLAY response announced, which count until h, the
 * first packet read, is set.
 */
package y1;

import com.google.android.exoplayer2.C;

public final class RtpExtractor {

    public boolean h;
    public long i = C.TIME_UNSET;
    public int j = C.INDEX_UNSET;
}
