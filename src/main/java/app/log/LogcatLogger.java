/*
 * Prints each log line to logcat at debug level under a fixed tag.
 */
package app.log;

import android.util.Log;

// Logcat日志：只打印到控制台调试用
public final class LogcatLogger implements Logger2 {
    @Override
    public final void log(String content) {
        Log.d("Fotoapparat", content);
    }
}
