/*
 * Uploads connection diagnostic JSON logs over HTTP on one background thread and keeps failed ones
 * on disk for retry. upload queues work on the single-thread executor; uploadLog POSTs the text to
 * uploadUrl plus the file name, then confirms it with a HEAD request through verifyUpload. Success
 * deletes the pending file and raises the hourly and daily counters in the conn_diag_prefs
 * preferences, which isWithinQuota reads under the shared lock. Failure below three attempts goes
 * to savePending, which writes the body plus a ".n" retry-count file and trims the pending
 * directory. initAndUploadPending stores the application context, registers a network callback
 * once and queues a pending-log task.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverex.ai.DispatchRunnable;
import com.pelverex.ai.ExtensionFilenameFilter;
import com.pelverex.ai.NamedThreadFactory;
import com.pelverex.ai.util.AppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sorting.FileModifiedComparator;

public abstract class ConnLogUploader {
    /**
     * The file name is appended as the keyvalue query value, so uploadLog's target URL is this
     * prefix plus fileName.
     */
    public static final String uploadUrl = AppConstants.phoneGoUrl + "mbid=YOUR_MBID&keyvalue=";
    /**
     * verifyUpload and the success log address an uploaded file as this base plus its file name.
     */
    public static final String apiBase = AppConstants.appLogUrl;

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared by uploadLog and verifyUpload: 15 s to connect, 60 s to write the body, 30 s to read.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build();
    /** 最近一次记录的 Application Context. */
    public static volatile android.content.Context appContext;
    /**
     * Set only after registerDefaultNetworkCallback returns, so a failed registration is tried
     * again on the next initAndUploadPending.
     */
    public static volatile boolean networkCallbackRegistered;

    /** 配额计数共享锁. */
    public static final Object lock = new Object();
    /**
     * One worker thread, so queued uploads and pending-log tasks run one at a time in submission
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    /** 上传配额检查: 每小时少于 3 次且每天少于 10 次; 取不到 prefs 时放行. */
    public static boolean isWithinQuota(Context ctx) {
        // Only reads the counters; they are raised by uploadLog after a confirmed upload, never
        // here.
        boolean allowed = false;
        SharedPreferences sp = null;
        try {
            sp = ctx.getSharedPreferences("conn_diag_prefs", Context.MODE_PRIVATE);
        } catch (Exception e) { }
        // Without preferences no count can be read, so the check allows the upload rather than
        // blocking it.
        if (sp == null) return true;
        // Reading under the lock keeps this check from interleaving with the counter update in
        // uploadLog.
        synchronized (lock) {
            long now = System.currentTimeMillis();
            // A count only applies while its window is open: a stored start 3,600,000 ms or more
            // ago, or a missing start read as 0, makes the count 0. Example: two sends in the last
            // hour and nine today pass; a third send this hour, or a tenth today, does not.
            int hourCount = (now - sp.getLong("sent_hour_start", 0) < 3600_000) ? sp.getInt("sent_hour_count", 0) : 0;
            int dayCount = (now - sp.getLong("sent_day_start", 0) < 86400_000) ? sp.getInt("sent_day_count", 0) : 0;
            SimpleDateFormat dateFormat = DateFormats.timeFormat;
            if (hourCount < 3 && dayCount < 10) allowed = true;
        }
        return allowed;
    }

    /** 记录 Application Context, 注册一次网络恢复回调, 并提交待传日志任务. */
    public static void initAndUploadPending(com.pelverex.ai.service.App app) {
        // Overwrites any context stored earlier, including one recorded by upload.
        appContext = app.getApplicationContext();
        if (!networkCallbackRegistered && appContext != null) {
            try {
                // 注册默认网络回调，回调在主线程派发。
                android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE); // 拿系统 ConnectivityManager。
                if (connectivityManager != null) {
                    connectivityManager.registerDefaultNetworkCallback(
                            new com.pelverex.ai.service.NetworkRestoreCallback(), new android.os.Handler(android.os.Looper.getMainLooper()));
                    networkCallbackRegistered = true; // 标记已注册，避免重复注册。
                }
            } catch (Exception e) { // 注册异常不影响主流程。
                android.util.Log.e(com.pelverex.ai.service.ConnLogUploader.class.getSimpleName(), "注册网络恢复回调失败: " + e.getMessage());
            }
        }
        final android.content.Context ctx = appContext;
        if (ctx != null) {
            // Queued on the same executor as uploads, so it never runs alongside one.
            executor.execute(new androidx.appcompat.app.BackgroundJob(ctx, 3));
        }
    }

    /** 待传目录: app 私有内部存储 /conn_diag/pending/ . */
    public static File getPendingDir(android.content.Context ctx) {
        File dir = new File(ctx.getFilesDir(), "conn_diag/pending");
        // Callers must handle null: savePending returns without writing when the directory cannot
        // be made.
        if (!dir.exists() && !dir.mkdirs()) return null; // 目录创建失败时返回 null。
        return dir;
    }

    /** 以 UTF-8 读取文件全文 (每行补回 \n), 失败返回 null. */
    public static String readFile(File f) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** 写入待传文件及其重试计数, 并清理多余的待传文件. */
    public static void savePending(android.content.Context ctx, String fileName, String scrubbedJson, int mValue) {
        try {
            File dir = getPendingDir(ctx);
            if (dir == null) return;
            File f = new File(dir, fileName);
            // Overwrites any earlier file of the same name, so a retried log keeps one copy.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f),
                    StandardCharsets.UTF_8)) {
                w.write(scrubbedJson);
            }
            // The count file is written after the body; mValue is the attempt number passed by
            // uploadLog.
            writeRetryCount(f, mValue);
            // 待传文件超过 5 个时, 排序后删除靠前的多余文件。
            File[] files = dir.listFiles(new ExtensionFilenameFilter(4));
            if (files != null && files.length > 5) {
                Arrays.sort(files, new FileModifiedComparator(22));
                // Deletes everything before the last five after sorting, leaving five; with 7
                // matching files, indices 0 and 1 go, and deleteLogFile also removes their ".n"
                // files.
                for (int i = 0; i < files.length - 5; i++) {
                    deleteLogFile(files[i]);
                }
            }
        } catch (Exception e) {
            android.util.Log.e(ConnLogUploader.class.getSimpleName(), "待传日志落盘失败: " + e.getMessage());
        }
    }

    /**
     * 在后台线程上传一条连接诊断日志.
     * @param ctx 任意 Context, 非空时记录其 Application Context.
     */
    public static void upload(Context ctx, String fileName, String scrubbedJson) {
        // Stores the application context rather than ctx itself, even when an activity is passed.
        if (ctx != null) appContext = ctx.getApplicationContext();
        final android.content.Context c = appContext;
        // A missing name, an empty body, or no context ever recorded drops the log without queuing
        // anything.
        if (c == null || fileName == null || scrubbedJson == null || scrubbedJson.isEmpty()) return;
        // The work runs on the single executor thread, after anything queued before it.
        executor.execute(new DispatchRunnable(25, c, fileName, scrubbedJson));
    }

    public static void uploadLog(android.content.Context ctx, String fileName, String scrubbedJson, int attempt) {
        String failReason; // null = 成功; 否则为失败原因
        try {
            Request request = new Request.Builder()
                .url(uploadUrl + fileName)
                .post(RequestBody.create(scrubbedJson, jsonMediaType))
                .build();
            android.util.Log.d(ConnLogUploader.class.getSimpleName(), "上传连接诊断日志: " + fileName + " (第 " + attempt + " 次, " + scrubbedJson.length() + " 字符)");
            try (Response resp = httpClient.newCall(request).execute()) {
                // A missing body is treated as "", so a 2xx with no body fails the succeed check
                // below.
                String text = (resp.body() != null) ? resp.body().string() : "";
                if (!resp.isSuccessful()) {
                    failReason = "HTTP " + resp.code();
                } else if (!text.toLowerCase(java.util.Locale.ROOT).contains("succeed")) {
                    failReason = "响应异常: " + text.trim();
                } else {
                    // 接口回 succeed 后再回读确认文件可访问。
                    failReason = verifyUpload(fileName);
                }
            }
        } catch (Exception e) {
            // Any exception, from building the request to the HEAD check, becomes the failure
            // reason, so the retry branch below still runs.
            failReason = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        if (failReason == null) {
            android.util.Log.i(ConnLogUploader.class.getSimpleName(), "连接诊断日志已确认可访问: " + apiBase + fileName);
            // Removes the pending copy and its ".n" count whether or not this call was a retry;
            // files that do not exist are skipped.
            deleteLogFile(new File(getPendingDir(ctx), fileName));
            android.content.SharedPreferences spLU = null;
            try { spLU = ctx.getSharedPreferences("conn_diag_prefs", Context.MODE_PRIVATE); } catch (Exception ignored) {}
            // last_uploaded holds only the most recent confirmed name.
            if (spLU != null) spLU.edit().putString("last_uploaded", fileName).apply();
            android.content.SharedPreferences sp = null;
            try {
                sp = ctx.getSharedPreferences("conn_diag_prefs", Context.MODE_PRIVATE);
            } catch (Exception e) { }
            if (sp != null) {
                // Held across read and write so two updates cannot both read the same old count.
                synchronized (lock) {
                    long now = System.currentTimeMillis();
                    long hourStart = sp.getLong("sent_hour_start", 0);
                    // Same window rule as isWithinQuota, then both counts are raised. Example: a
                    // start two hours old with count 5 reads as 0, becomes 1, and the start moves
                    // to now.
                    int hourCount = (now - hourStart < 3600_000) ? sp.getInt("sent_hour_count", 0) : 0;
                    long dayStart = sp.getLong("sent_day_start", 0);
                    int dayCount = (now - dayStart < 86400_000) ? sp.getInt("sent_day_count", 0) : 0;
                    hourCount++;
                    dayCount++;
                    // 窗口过期时从当前时间重新计数。
                    if (now - hourStart >= 3600_000) hourStart = now;
                    if (now - dayStart >= 86400_000) dayStart = now;
                    sp.edit()
                        .putLong("sent_hour_start", hourStart).putInt("sent_hour_count", hourCount)
                        .putLong("sent_day_start", dayStart).putInt("sent_day_count", dayCount)
                        .apply();
                }
            }
        } else {
            // A failed attempt 1 or 2 is saved with that number as its count; a failed attempt 3
            // is only logged and dropped.
            android.util.Log.w(ConnLogUploader.class.getSimpleName(), "连接诊断日志上传失败(" + failReason + "): " + fileName);
            // 少于 3 次时落盘待重试。
            if (attempt < 3) savePending(ctx, fileName, scrubbedJson, attempt);
        }
    }
    /**
     * Returns null when a HEAD request for apiBase plus fileName gets a 2xx, otherwise a reason
     * string; any exception also becomes a reason.
     */
    public static String verifyUpload(String fileName) {
        try {
            Request head = new Request.Builder().url(apiBase + fileName).head().build();
            try (Response r = httpClient.newCall(head).execute()) {
                return r.isSuccessful() ? null : ("回读 HTTP " + r.code() + "（接口回了 succeed 但文件不在）");
            }
        } catch (Exception e) {
            return "回读异常: " + e.getMessage();
        }
    }

    /** 删除待传文件及其 ".n" 重试计数文件. */
    public static void deleteLogFile(File f) {
        // Every failure is logged or swallowed, so the trimming loop in savePending keeps going.
        try {
            if (f.exists() && !f.delete()) {
                android.util.Log.d(ConnLogUploader.class.getSimpleName(), "待传日志删除失败: " + f.getName());
            }
            // The count file sits next to f, named f's name plus ".n", matching writeRetryCount.
            File cnt = new File(f.getParentFile(), f.getName() + ".n");
            if (cnt.exists() && !cnt.delete()) {
                android.util.Log.d(ConnLogUploader.class.getSimpleName(), "重试计数删除失败: " + cnt.getName());
            }
        } catch (Exception ignored) {} 
    }

    /** 把重试次数写入同目录的 ".n" 文件. */
    public static void writeRetryCount(File f, int n) {
        // Replaces any earlier count with the decimal text of n.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(f.getParentFile(), f.getName() + ".n")), StandardCharsets.UTF_8)) {
            w.write(String.valueOf(n));
        } catch (Exception e) {
            android.util.Log.e(ConnLogUploader.class.getSimpleName(), "重试计数写入失败: " + e.getMessage());
        }
    }
}
