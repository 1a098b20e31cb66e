/*
 * Project helper: ExoPlayer's Assertions, Log and TraceUtil calls under their short names, and
 * the SNTP lock and flag the DASH code reads.
 */
package P1;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.TraceUtil;

public final class a_2 {

    /** Guards j. */
    public static final Object i = new Object();
    /** Whether the SNTP time offset has been initialised. */
    public static boolean j;

    private a_2() {
    }

    public static void c(String sectionName) {
        TraceUtil.beginSection(sectionName);
    }

    public static void g(boolean expression) {
        Assertions.checkArgument(expression);
    }

    public static Object l(Object reference) {
        return Assertions.checkNotNull(reference);
    }

    public static void m(boolean expression) {
        Assertions.checkState(expression);
    }

    public static void Q(String tag, String message) {
        Log.w(tag, message);
    }

    public static void t(String tag, String message) {
        Log.w(tag, message);
    }

    public static void u(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void v() {
        TraceUtil.endSection();
    }
}
