/*
 * Runnable that downloads one byte range of a file as part of a multi-part download, handing the
 * transfer and its retries to SpeechRecognitionService.downloadPartWithRetry.
 */
package com.pelverex.ai.service;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

// 单个分片的下载任务：只记录第一个出现的错误，无论成败都让 latch 计数减一。
public final class ChunkDownloadTask implements Runnable {
    public final OkHttpClient client;
    public final File target;
    public final String url;
    public final int partIndex;
    public final long start;
    public final long end;
    public final AtomicLong progress;
    public final long totalBytes;
    /**
     * Shared by all parts. compareAndSet keeps only the first failure, and later errors are
     * dropped.
     */
    public final AtomicReference<IOException> firstError;
    public final CountDownLatch latch;

    public ChunkDownloadTask(OkHttpClient c, File t, String u, int i, long s, long e,
                      AtomicLong p, long total, AtomicReference<IOException> err, CountDownLatch l) {
        this.client = c; this.target = t; this.url = u;
        this.partIndex = i; this.start = s; this.end = e;
        this.progress = p; this.totalBytes = total;
        this.firstError = err; this.latch = l;
    }

    @Override
    public void run() {
        try {
            SpeechRecognitionService.downloadPartWithRetry(client, target, url, partIndex, start, end, progress, totalBytes);
        } catch (IOException e) {
            firstError.compareAndSet(null, e);
        } finally {
            // Runs in finally, so the count drops exactly once per part even on failure or a
            // runtime exception. A waiter therefore always sees every part finish.
            latch.countDown();
        }
    }
}
