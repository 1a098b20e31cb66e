/*
 * Keeps recent log lines in memory while also sending each one to the Android log under a single
 * tag. Every entry starts with the time of day to the millisecond, and debug and error lines
 * differ only in their bracketed tag and log level. All writers are synchronized on the buffer,
 * which guards both the shared formatter and the list.
 */
package com.pelverex.ai.service;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class AppLogBuffer {
    public static final AppLogBuffer instance = new AppLogBuffer();

    public final ArrayList entries = new ArrayList();
    private final int maxEntries = 500;
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    public AppLogBuffer() {}

    public final synchronized void logDebug(String tag, String message) {
        String date = this.timeFormat.format(new Date());
        String entry = date + " [" + tag + "] " + message;
        this.entries.add(entry);
        Log.d("KefuLog", entry);
        // The cap is checked after every single add, so one add removes at most the one oldest
        // entry.
        while (this.entries.size() > this.maxEntries) {
            this.entries.remove(0);
        }
    }

    public final synchronized void logError(String tag, String message) {
        String date = this.timeFormat.format(new Date());
        String entry = date + " [ERROR/" + tag + "] " + message;
        this.entries.add(entry);
        Log.e("KefuLog", entry);
        while (this.entries.size() > this.maxEntries) {
            this.entries.remove(0);
        }
    }

    public final void info(String tag, String message) {
        logDebug(tag, message);
    }

    public final void error(String tag, String message) {
        logError(tag, message);
    }

    /**
     * A network event becomes two debug entries: the status line, then a body preview capped at
     * 300 characters plus an ellipsis, with a null body shown as (empty).
     */
    public final synchronized void logNetwork(int statusCode, String method, String url, String body) {
        String preview;
        if (body != null) {
            preview = body.length() > 300 ? body.substring(0, 300) + "..." : body;
        } else {
            preview = "(empty)";
        }
        logDebug("NET", method + " " + url + " \u2192 " + statusCode);
        logDebug("NET", "Response: " + preview);
    }

    {
        SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        SimpleDateFormat bodyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }
}
