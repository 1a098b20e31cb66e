/*
 * Logcat output of the collectors: debug lines, warnings, and warnings with their cause.
 */
package cn.jiguang.commons.collect;

import android.util.Log;

public final class Logger2 {

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarnWithCause(String tag, String msg, Throwable cause) {
        Log.w(tag, msg, cause);
    }
}
