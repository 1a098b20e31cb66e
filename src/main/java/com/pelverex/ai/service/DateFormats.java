/*
 * Date formats and text cleaning of the connection diagnostics: the log timestamp, the compact
 * time of a report file name, and helpers that make a value safe for a file name or a log line.
 */
package com.pelverex.ai.service;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {
    /** 日志里的时间戳 */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** 诊断文件名里的时间 */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    private DateFormats() {
    }

    /** 去掉换行和制表符，null 变成空串。 */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
    }

    /** 适合文件名的片段：只留字母、数字、点、横线和下划线，最长 max 个字符；空值为 "na"。 */
    public static String clip(int max, String text) {
        if (text == null || text.isEmpty()) {
            return "na";
        }
        String safe = text.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.length() > max ? safe.substring(0, max) : safe;
    }
}
