/*
 * Platform and media helpers of the player code: the SDK level, a handler on the current (or main)
 * looper, track type names and the xs:dateTime parser.
 */
package app.speech;

import android.os.Build;
import android.os.Handler;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.Util;

public final class Util2 {
    /** The device's SDK level (Build.VERSION.SDK_INT). */
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final int sdkInt = SDK_INT;
    public static final int sdkVersion = SDK_INT;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Util2() {
    }

    /** A handler on the calling thread's looper, or on the main looper when it has none. */
    public static Handler createHandler(Handler.Callback callback) {
        return Util.createHandlerForCurrentOrMainLooper(callback);
    }

    public static String getTrackTypeString(int trackType) {
        return Util.getTrackTypeString(trackType);
    }

    /** Index of the last element not greater than value (less than it unless inclusive), or -1. */
    public static int binarySearchFloor(long[] array, long value, boolean inclusive) {
        return Util.binarySearchFloor(array, value, inclusive, false);
    }

    /** Microseconds of a time in milliseconds (C.TIME_UNSET and C.TIME_END_OF_SOURCE kept). */
    public static long msToUs(long timeMs) {
        return Util.msToUs(timeMs);
    }

    /** Milliseconds since the epoch of an xs:dateTime text. */
    public static long parseDateTime(String value) throws ParserException {
        return Util.parseXsDateTime(value);
    }
}
