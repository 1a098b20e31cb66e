/*
 * Stand-in for the RTSP module's RtspTrackTiming (ExoPlayer's RTSP module is not served here): one
 * track's entry of a PLAY response's RTP-Info header: its RTP timestamp (C.TIME_UNSET when
 * absent), sequence number (C.INDEX_UNSET when absent) and track URI.
 */
package y1;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.common.collect.ImmutableList;

/**
 * Each instance is one comma-separated entry of the header, built only by parseTrackTiming after
 * the entry has passed its checks, or directly through this constructor.
 */
public final class RtspTrackTiming {

    public final long rtpTimestamp;
    public final int sequenceNumber;
    public final Uri uri;

    public RtspTrackTiming(long rtpTimestamp, int sequenceNumber, Uri uri) {
        this.rtpTimestamp = rtpTimestamp;
        this.sequenceNumber = sequenceNumber;
        this.uri = uri;
    }

    /** Parses an RTP-Info value such as "url=rtsp://h/s/track1;seq=45102;rtptime=12345678, url=...". */
    public static ImmutableList<RtspTrackTiming> parseTrackTiming(Uri sessionUri, String rtpInfo) throws ParserException {
        ImmutableList.Builder<RtspTrackTiming> builder = new ImmutableList.Builder<>();
        // Entries come out in header order, one RtspTrackTiming per comma-separated part.
        for (String trackTiming : rtpInfo.split(",")) {
            // The unset values are reset for every entry, so an attribute an entry leaves out
            // keeps its unset value, and the check after the loop depends on that.
            long rtpTimestamp = C.TIME_UNSET;
            int sequenceNumber = C.INDEX_UNSET;
            Uri uri = null;
            for (String attribute : trackTiming.trim().split(";")) {
                int equals = attribute.indexOf('=');
                if (equals < 0) {
                    throw ParserException.createForMalformedManifest(attribute, null);
                }
                // Splitting at the first '=' keeps a URL value that itself contains '=' in one
                // piece.
                String name = attribute.substring(0, equals).trim();
                String value = attribute.substring(equals + 1).trim();
                try {
                    switch (name) {
                        case "url":
                            uri = resolveUri(value, sessionUri);
                            break;
                        case "seq":
                            sequenceNumber = Integer.parseInt(value);
                            break;
                        case "rtptime":
                            rtpTimestamp = Long.parseLong(value);
                            break;
                        default:
                            // An unknown attribute name fails the whole header instead of being
                            // skipped.
                            throw ParserException.createForMalformedManifest(name, null);
                    }
                } catch (NumberFormatException e) {
                    throw ParserException.createForMalformedManifest(attribute, e);
                }
            }
            if (uri == null || uri.getScheme() == null
                    || (sequenceNumber == C.INDEX_UNSET && rtpTimestamp == C.TIME_UNSET)) {
                throw ParserException.createForMalformedManifest(trackTiming, null);
            }
            builder.add(new RtspTrackTiming(rtpTimestamp, sequenceNumber, uri));
        }
        return builder.build();
    }

    private static Uri resolveUri(String url, Uri sessionUri) {
        Uri uri = Uri.parse(url);
        if (uri.isAbsolute()) {
            return uri;
        }
        if (url.startsWith("/")) {
            return sessionUri.buildUpon().encodedPath(url).build();
        }
        return sessionUri.buildUpon().appendEncodedPath(url).build();
    }
}
