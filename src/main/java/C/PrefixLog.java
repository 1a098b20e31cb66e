/*
 * Project helper: one-line log helpers (prefix + text under a tag).
 */
package C;

import android.util.Log;

public final class PrefixLog {

    private PrefixLog() {
    }

    /** Logs a failure: prefix + message. */
    public static void error(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    /** Logs a reply or event: prefix + text. */
    public static void debug(String prefix, String text, String tag) {
        Log.d(tag, prefix + text);
    }

    /** Logs the builder's text followed by text. */
    public static void debugAppended(StringBuilder builder, String text, String tag) {
        Log.d(tag, builder.append(text).toString());
    }
}
