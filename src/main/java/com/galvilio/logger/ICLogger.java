/*
 * Logger of the device-manager SDK: a sets the log and crash folders, b writes one formatted line
 * to logcat and appends it to the day's file in the log folder. Levels: 5 error, 4 debug, 3 info.
 */
package com.galvilio.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ICLogger {
    /**
     * Static and not volatile; set by a. b copies it into a local first, so the null check and the
     * file path use the same value.
     */
    public static String logDir;
    public static String crashDir;

    private ICLogger() {
    }

    public static void a(String logDir, String crashDir) {
        ICLogger.logDir = logDir;
        ICLogger.crashDir = crashDir;
    }

    public static void b(String tag, String deviceName, String thread, int level, String cls, String fun, int line,
            String template, Object... args) {
        // String.format runs only when args are given, so a template holding a bare "%" and no
        // args is logged unchanged instead of throwing.
        String message = args == null || args.length == 0 ? template : String.format(template, args);
        String text = "[" + deviceName + "][" + thread + "][" + cls + "." + fun + ":" + line + "] " + message;
        // Any level other than 5, 4 or 3 is logged as verbose.
        switch (level) {
            case 5:
                Log.e(tag, text);
                break;
            case 4:
                Log.d(tag, text);
                break;
            case 3:
                Log.i(tag, text);
                break;
            default:
                Log.v(tag, text);
                break;
        }
        String dir = logDir;
        if (dir == null) {
            return;
        }
        Date now = new Date();
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        // Locking on the class stops lines from different threads in this process from
        // interleaving in the file.
        synchronized (ICLogger.class) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + text + "\n");
            } catch (IOException e) {
                // A failed write is reported to logcat only; the caller is never told.
                Log.e(tag, "write log failed: " + e.getMessage());
            }
        }
    }
}
