/*
 * Project helper: the ExoPlayer Util calls the media code uses, under their short names.
 */
package P1;

import android.os.Handler;

import com.google.android.exoplayer2.util.Util;

public final class E_2 {

    /** Build.VERSION.SDK_INT as ExoPlayer reads it. */
    public static final int a = Util.SDK_INT;
    /** An empty byte array. */
    public static final byte[] f = Util.EMPTY_BYTE_ARRAY;

    private E_2() {
    }

    public static boolean a(Object a, Object b) {
        return Util.areEqual(a, b);
    }

    /** Index of the first element not less than value (greater than it unless inclusive), or the length. */
    public static int b(long[] array, long value, boolean inclusive) {
        return Util.binarySearchCeil(array, value, inclusive, false);
    }

    /** Index of the last element not greater than value, or -1 (0 if stayInBounds). */
    public static int e(long[] array, long value, boolean stayInBounds) {
        return Util.binarySearchFloor(array, value, true, stayInBounds);
    }

    public static int i(int value, int min, int max) {
        return Util.constrainValue(value, min, max);
    }

    public static long K(long timeUs) {
        return Util.usToMs(timeUs);
    }

    public static Handler l(Handler.Callback callback) {
        return Util.createHandlerForCurrentOrMainLooper(callback);
    }

    public static String m(String format, Object... args) {
        return Util.formatInvariant(format, args);
    }

    public static long N(String value) throws com.google.android.exoplayer2.ParserException {
        return Util.parseXsDateTime(value);
    }

    public static long V(long timeMs) {
        return Util.msToUs(timeMs);
    }
}
