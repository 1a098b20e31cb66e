/*
 * Project background job on a Context (not part of appcompat), chosen by kind: 1 writes the
 * startup profile (ProfileInstaller) off the main thread, 3 re-sends the pending connection
 * diagnostics logs, 4 uploads the crash records left in files/crash, 5 is the crash heartbeat
 * that stamps the time the process was last alive.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;

import com.pelverex.ai.ExtensionFilenameFilter;
import com.pelverex.ai.service.ConnLogUploader;

import org.json.JSONObject;

import java.io.File;

/**
 * Runs one of four jobs, picked by kind, on the thread that calls run(); any other kind returns at
 * once and does nothing.
 */
public final class BackgroundJob implements Runnable {

    public final Context context;
    public final int kind;

    public BackgroundJob(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // The profile write goes to a new thread, so run() returns at once while the write
                // goes on.
                new Thread(() -> ProfileInstaller.writeProfile(context)).start();
                return;
            case 3:
                uploadPending();
                return;
            case 4:
                uploadCrashes();
                return;
            case 5:
                // heartbeat() loops until its thread is interrupted, so kind 5 holds the calling
                // thread for as long as it runs.
                heartbeat();
                return;
            default:
                return;
        }
    }

    /** 补传待传目录里的连接诊断日志, 超出配额时停下. */
    private void uploadPending() {
        File dir = ConnLogUploader.getPendingDir(context);
        File[] files = dir == null ? null : dir.listFiles(new ExtensionFilenameFilter(4));
        if (files == null) {
            return;
        }
        for (File f : files) {
            // The quota is checked before each file, so a run can stop partway; the files it did
            // not reach stay in the directory for a later run.
            if (!ConnLogUploader.isWithinQuota(context)) {
                return;
            }
            String body = ConnLogUploader.readFile(f);
            // A null or empty body is deleted rather than uploaded.
            if (body == null || body.isEmpty()) {
                ConnLogUploader.deleteLogFile(f);
                continue;
            }
            int attempt = 1;
            // The attempt number comes from a side file named after the log plus ".n" that holds
            // the previous count. For example, "2" gives attempt 3. A missing file or text that is
            // not a number leaves it at 1.
            String count = ConnLogUploader.readFile(new File(dir, f.getName() + ".n"));
            try {
                if (count != null) {
                    attempt = Integer.parseInt(count.trim()) + 1;
                }
            } catch (NumberFormatException ignored) {
            }
            ConnLogUploader.uploadLog(context, f.getName(), body, attempt);
        }
    }

    /** 上传崩溃记录, 传过的改名为 .txt.sent. */
    private void uploadCrashes() {
        File dir = new File(context.getFilesDir(), "crash");
        // listFiles gives null when the crash directory does not exist or cannot be listed, and
        // then there is nothing to do.
        File[] files = dir.listFiles(new ExtensionFilenameFilter(5));
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!ConnLogUploader.isWithinQuota(context)) {
                return;
            }
            String text = ConnLogUploader.readFile(f);
            if (text == null) {
                continue;
            }
            try {
                String json = new JSONObject().put("file", f.getName()).put("content", text).toString();
                ConnLogUploader.uploadLog(context, f.getName() + ".json", json, 1);
                // Only after a successful upload is the file renamed, for example a.txt to
                // a.txt.sent. If anything throws, the failure is logged and the file keeps its
                // name.
                f.renameTo(new File(dir, f.getName() + ".sent"));
            } catch (Exception e) {
                Log.e("CrashUpload", "崩溃记录上传失败: " + e.getMessage());
            }
        }
    }

    /** 每 30 秒记下一次存活时间. */
    private void heartbeat() {
        SharedPreferences sp = context.getSharedPreferences("crash_prefs", Context.MODE_PRIVATE);
        while (true) {
            // Stores the current time in milliseconds under last_alive, then sleeps 30 seconds
            // before the next stamp.
            sp.edit().putLong("last_alive", System.currentTimeMillis()).apply();
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
                // An interrupt is the only way the loop ends.
                return;
            }
        }
    }
}
