/*
 * Keeps the latest timestamped diagnostic lines in memory: append2 adds a line and getLogText
 * returns them all joined by newlines, both synchronized on the class so these two methods never
 * use the shared formatter and deque at the same time.
 */
package com.pelverex.ai.service;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * 轻量环形缓冲日志：
 * - 不影响原生 Log 输出；
 * - 仅保存最近若干条。
 */
public abstract class DiagnosticLog {
    private static final int MAX_LINES = 300;
    public static final ArrayDeque<String> logBuffer = new ArrayDeque<>();
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    public static synchronized void append2(String tag, String msg) {
        String ts = timeFormat.format(new Date());
        String line = ts + " [" + tag + "] " + (msg == null ? "" : msg);
        logBuffer.addLast(line);
        // Drops the oldest lines first, so the 301st append evicts the first line.
        while (logBuffer.size() > MAX_LINES) {
            logBuffer.removeFirst();
        }
    }

    public synchronized static String getLogText() {
        if (logBuffer.isEmpty()) return "暂无诊断日志";
        StringBuilder sb = new StringBuilder();
        for (String line : logBuffer) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
