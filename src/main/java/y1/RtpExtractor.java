/*
 * Stand-in for the RTSP module's RtpExtractor (ExoPlayer's RTSP module is not served here): the
 * first RTP timestamp and sequence number a PLAY response announced, which count until the first
 * packet is read.
 */
package y1;

import com.google.android.exoplayer2.C;

public final class RtpExtractor {

    public boolean firstPacketRead;
    public long firstTimestamp = C.TIME_UNSET;
    public int firstSequenceNumber = C.INDEX_UNSET;
}
