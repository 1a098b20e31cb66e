/*
 * Project RTSP session timing (ExoPlayer's RtspSessionTiming in the project's form): the play range
 * of an SDP or Range "npt" value, its start and stop time in ms (the stop C.TIME_UNSET when open);
 * DEFAULT is 0 to open.
 */
package y1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtspSessionTiming {

    /** Start 0, no stop time. */
    public static final RtspSessionTiming DEFAULT = new RtspSessionTiming(0, C.TIME_UNSET);

    private static final Pattern NPT_RANGE = Pattern.compile("npt[:=]([.\\d]+|now)\\s?-\\s?([.\\d]+)?");
    private static final long LIVE_START_TIME = 0;

    public final long startTimeMs;
    public final long stopTimeMs;

    public RtspSessionTiming(long startTimeMs, long stopTimeMs) {
        this.startTimeMs = startTimeMs;
        this.stopTimeMs = stopTimeMs;
    }

    /** Parses a range such as "npt=0.000-12.5" or "npt=now-". */
    public static RtspSessionTiming parseTiming(String range) throws ParserException {
        Matcher matcher = NPT_RANGE.matcher(range);
        if (!matcher.matches()) {
            throw ParserException.createForMalformedManifest(range, null);
        }
        String startTime = matcher.group(1);
        long startTimeMs = "now".equals(startTime) ? LIVE_START_TIME : (long) (Float.parseFloat(startTime) * 1000);
        long stopTimeMs;
        String stopTime = matcher.group(2);
        if (stopTime != null) {
            try {
                stopTimeMs = (long) (Float.parseFloat(stopTime) * 1000);
            } catch (NumberFormatException e) {
                throw ParserException.createForMalformedManifest(stopTime, e);
            }
            if (stopTimeMs < startTimeMs) {
                throw ParserException.createForMalformedManifest(range, null);
            }
        } else {
            stopTimeMs = C.TIME_UNSET;
        }
        return new RtspSessionTiming(startTimeMs, stopTimeMs);
    }
}
