/*
 * Formats timestamped live-stream log entries and queues each one on a single-thread executor as a
 * CallbackDispatcher task, so the tasks run one at a time in submission order. Nothing is queued
 * until context is set, and clearing enabled stops logging; both are checked on the caller's
 * thread before any formatting. createLogFile prepares one file per day under the app's external
 * files directory.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.map.f_2;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import strings.LiveStatusMachine;

public final class LiveStreamLogger {
    public static LiveStreamLogger instance;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Context context;
    public File logFile;
    /**
     * Volatile, so a change made on one thread is seen by the next log call on any other thread.
     */
    public volatile boolean enabled = true;

    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    public LiveStreamLogger() {
    }

    /** The current time in timestampFormat, formatted under the format's lock. */
    public static String timestamp() {
        synchronized (timestampFormat) {
            return timestampFormat.format(new Date());
        }
    }

    public static synchronized LiveStreamLogger getInstance() {
        if (instance == null) {
            instance = new LiveStreamLogger();
        }
        return instance;
    }

    public final void createLogFile() {
        // Without a context there is no directory to resolve, so the call does nothing and logFile
        // keeps its old value.
        if (this.context == null) {
            return;
        }

        try {
            File dir = new File(this.context.getExternalFilesDir(null), "live_logs");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String date = dayFormat.format(new Date());
            // The file is named live_ plus the dayFormat date plus .log, so a second call on the
            // same day reuses the existing file. If creating it throws, logFile already points at
            // the new path.
            this.logFile = new File(dir, "live_" + date + ".log");
            if (!this.logFile.exists()) {
                this.logFile.createNewFile();
            }
        } catch (Exception e) {
            f_2.t(e, new StringBuilder("创建日志文件失败: "), "LiveStreamLogger");
        }
    }

    public final void log(int level, String tag, String message) {
        if (!this.enabled || this.context == null) return;

        String levelStr;
        // Level codes match the android.util.Log constants 2 (VERBOSE) through 6 (ERROR); any
        // other value is written as ?.
        switch (level) {
            case 2:
                levelStr = "V";
                break;
            case 3:
                levelStr = "D";
                break;
            case 4:
                levelStr = "I";
                break;
            case 5:
                levelStr = "W";
                break;
            case 6:
                levelStr = "E";
                break;
            default:
                levelStr = "?";
                break;
        }

        String timestamp = timestamp();
        String line = timestamp + " [" + levelStr + "] [" + tag + "] " + message;
        // Formatting on the caller's thread stamps the entry with the time of the call rather than
        // the time of the write.
        this.executor.execute(new CallbackDispatcher(this, 18, line + "\n"));
    }

    public final void logException(String tag, Exception exception) {
        if (!this.enabled || this.context == null) return;

        StringBuilder sb = new StringBuilder();
        sb.append(timestamp());
        // The tag argument follows a fixed bracketed component name. When an exception is given,
        // its stack trace follows on new lines, or only its toString if printing the trace throws.
        sb.append(" [E] [VLCVideoFragment] ");
        sb.append(tag);
        sb.append("\n");
        if (exception != null) {
            sb.append("异常堆栈:\n");
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                sb.append(sw.toString());
            } catch (Exception e) {
                sb.append(exception.toString());
            }
            sb.append("\n");
        }

        this.executor.execute(new CallbackDispatcher(this, 18, sb.toString()));
    }

    public final void logLiveEvent(String eventType, String message) {
        // message must be non-null because isEmpty is called on it. An empty message adds no
        // separator, while logRecovery and logVlcEvent check only for null and still add " | " for
        // an empty string.
        String msg = LiveStatusMachine.builderOf(eventType).append(!message.isEmpty() ? " | " + message : "").toString();
        log(Log.INFO, "LIVE_EVENT", msg);
    }

    public final void logRecovery(String action, String details) {
        StringBuilder sb = new StringBuilder();
        sb.append(LiveStatusMachine.builderOf(action));
        sb.append(details != null ? " | " + details : "");
        log(Log.WARN, "RECOVERY", sb.toString());
    }

    public final void logVlcEvent(String eventName, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(LiveStatusMachine.builderOf(eventName));
        sb.append(message != null ? " | " + message : "");
        log(Log.INFO, "VLC_EVENT", sb.toString());
    }
}
