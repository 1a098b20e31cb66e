/*
 * Project helper: one-line log helpers (prefix + text under a tag).
 */
package C;

import android.util.Log;

public final class f_2 {

    private f_2() {
    }

    /** Logs a failure: prefix + message. */
    public static void A(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    /** Logs a reply or event: prefix + text. */
    public static void w(String prefix, String text, String tag) {
        Log.d(tag, prefix + text);
    }

    /** Logs the builder's text followed by text. */
    public static void y(StringBuilder builder, String text, String tag) {
        Log.d(tag, builder.append(text).toString());
    }
}
