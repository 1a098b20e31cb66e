/*
 * Obtains a streaming sherpa-onnx transducer model, builds an on-device recognizer from it, and
 * drives 16 kHz microphone capture for it. Construction registers Bluetooth headset and SCO
 * listeners when an adapter is enabled, then starts model loading on a background thread.
 * initRecognizer copies the model files out of the APK assets or downloads them, either as
 * resumable single requests or, for a large encoder, as 16 ranged parts merged afterwards, and
 * then creates one recognizer and one stream. startRecognition defers while the model is loading
 * and otherwise opens an AudioRecord and starts a capture thread; stopCapture and release tear
 * this down again. Errors reach resultListener on the main thread, and download progress reaches
 * the widgets of the static uiTarget.
 */
package com.pelverex.ai.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2fsa.sherpa.onnx.EndpointConfig;
import com.k2fsa.sherpa.onnx.EndpointRule;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;
import com.pelverex.ai.DispatchRunnable2;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.ProgressUpdateTask;

import app.ble.HeadsetProfileListener;
import components.CaptureTask;
import L4.ComponentHolder;
import app.receiver.DispatchingReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * All state is per instance except MODEL_LOCK, uiTarget and the download and model-check helpers,
 * which are static and can be called without an instance.
 */
public final class SpeechRecognitionService {
    /**
     * Order matters: initRecognizer reads index 0 to 3 as encoder, decoder, joiner and tokens, and
     * only the name starting with "encoder-" can take the size probe and chunked path in
     * downloadModelFiles.
     */
    public static final String[] MODEL_FILES = {
            "encoder-epoch-99-avg-1.int8.onnx",
            "decoder-epoch-99-avg-1.onnx",
            "joiner-epoch-99-avg-1.int8.onnx",
            "tokens.txt"
    };
    /**
     * Every request URL is this base followed by a file name from MODEL_FILES. The resume and
     * chunked paths depend on the server honouring Range headers.
     */
    private static final String MODEL_URL_BASE =
            "https://hf-mirror.com/sample-user/"
                    + "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/resolve/main/";

    // Maximum history returned by getRecentAudio (2 s at 16 kHz).
    private static final int CAPTURE_HISTORY_MAX_SAMPLES = 32000;

    /**
     * startCapture sets both flags just before recording and stopCapture clears both first.
     * recognitionActive alone rejects a second start and turns stopCapture into a no-op when
     * nothing is running.
     */
    public final AtomicBoolean captureActive = new AtomicBoolean(false);
    public final AtomicBoolean recognitionActive = new AtomicBoolean(false);
    /**
     * release holds this lock while it frees recognizerStream and recognizer and sets them to
     * null.
     */
    public final Object stateLock = new Object();

    /**
     * Created by startCapture, then stopped, released and set to null by stopCapture.
     */
    public AudioRecord audioRecord;

    public final PcmRingBuffer audioBuffer = new PcmRingBuffer();

    public Thread captureThread;
    /**
     * Volatile and static so background download threads see the current target. Each reader
     * copies it into a local once, so a concurrent change cannot null it between the null check
     * and the casts of quaternary, primary and secondary to MainActivity, ProgressBar and
     * TextView.
     */
    public static volatile ComponentHolder uiTarget;
    public final float[] sampleBuffer = new float[2048];
    public OnlineRecognizer recognizer;
    public OnlineStream recognizerStream;
    public final Context context;
    public final Handler mainHandler;
    public TranslationListener2 resultListener;
    public final AudioManager audioManager;

    public BluetoothHeadset headsetProxy;
    public long sampleCount = 0;
    public long lastSampleCount = 0;
    public int resultCount = 0;
    /**
     * Static, so initRecognizer on any instance runs extraction, download and recognizer creation
     * one at a time. This keeps two instances from writing into the same sherpa-model directory at
     * once.
     */
    public static final Object MODEL_LOCK = new Object();
    /**
     * Starts true, so a startRecognition call that arrives before the recognizer exists is
     * deferred rather than reported as an error. It is set true again after an IO failure and
     * false by release.
     */
    public volatile boolean modelLoading = true;
    /**
     * Records a start request made while the model is still loading. release clears it.
     */
    public volatile boolean pendingStart = false;

    /**
     * Set when initRecognizer fails with an IOException and a retry is scheduled; cleared by
     * release.
     */
    public volatile boolean initFailed = false;

    /**
     * Set by release under stateLock, so an initRecognizer still running afterwards frees what it
     * creates and schedules no retry.
     */
    private volatile boolean released = false;

    /**
     * One shared instance, so removeCallbacks in initRecognizer and release can cancel a retry
     * that is already posted and at most one stays pending.
     */
    public final SherpaInitTask retryInitTask = new SherpaInitTask(this, 0);

    /**
     * Registered in the constructor only when the adapter is enabled, yet unregistered
     * unconditionally in release, where the failure from unregistering a receiver that was never
     * registered is caught and logged.
     */
    public final DispatchingReceiver bluetoothReceiver = new DispatchingReceiver(this, 10);

    /**
     * Trailing-silence length passed to buildEndpointConfig. A value of zero or below leaves the
     * recognizer's default endpoint rules in place.
     */
    public final float endpointSilence;

    public final BluetoothAdapter bluetoothAdapter;

    /**
     * Bluetooth setup failures are caught and logged, so construction always continues and still
     * starts model loading.
     */
    public SpeechRecognitionService(Context context, float endpointSilence) {
        this.context = context;
        this.endpointSilence = endpointSilence;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        final HeadsetProfileListener headsetProfileListener = new HeadsetProfileListener(this, 2);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a device without Bluetooth, or with it switched off, no receiver is registered and no
        // headset proxy is requested.
        if (this.bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                // Track headset connections and SCO audio state.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                context.registerReceiver(bluetoothReceiver, filter);

                // getProfileProxy answers asynchronously through headsetProfileListener, so no
                // headset proxy is available when the constructor returns.
                bluetoothAdapter.getProfileProxy(context, headsetProfileListener, BluetoothProfile.HEADSET);
                Log.v("SpeechRecognitionService","\u84dd\u7259\u76d1\u542c\u5df2\u521d\u59cb\u5316");
            } catch (Exception e) {
                Log.e("SpeechRecognitionService","\u521d\u59cb\u5316\u84dd\u7259\u76d1\u542c\u5931\u8d25: " + e.getMessage());
            }
        }

        // Load the recognizer off the main thread.
        new Thread(new SherpaInitTask(this, 1)).start();
    }

    /**
     * Fetches every missing model file into modelDir. Files that are present with a non-zero
     * length are skipped, so a second call after success sends no requests. Any file that still
     * fails after its retries aborts the whole call with an IOException, and earlier files stay on
     * disk.
     */
    public static void downloadModelFiles(File modelDir) throws IOException {
        if (!modelDir.exists() && !modelDir.mkdirs()) {
            throw new IOException("无法创建模型目录: " + modelDir.getAbsolutePath());
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        for (String modelFile : MODEL_FILES) {
            File dst = new File(modelDir, modelFile);
            // Only existence and non-zero length are checked, so a file of the wrong size is still
            // treated as done.
            if (dst.exists() && dst.length() > 0) continue;

            // Decoder, joiner and tokens always use downloadFile, which resumes from its .tmp file
            // on each retry.
            if (!modelFile.startsWith("encoder-")) {
                // Small files: single resumable download, retried up to 3 times.
                IOException lastError = null;
                // Three attempts at most. lastError is reset on success, so the check after the
                // loop throws only when every attempt failed.
                for (int attempt = 1; attempt <= 3; attempt++) {
                    try {
                        downloadFile(client, modelDir, modelFile);
                        lastError = null;
                        break;
                    } catch (IOException e) {
                        lastError = e;
                        String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                        Log.w("SpeechRecognitionService", "下载模型文件失败 " + modelFile
                                + " (第" + attempt + "次): " + reason
                                + (attempt < 3 ? "，稍后自动从断点续传" : "，已达最大重试次数"), e);
                        if (attempt < 3) {
                            try {
                                // The pause grows with each attempt: 2 s after the first failure
                                // and 4 s after the second. An interrupted sleep restores the
                                // interrupt flag, and the loop goes on to the next attempt.
                                Thread.sleep(attempt * 2000L);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
                // Rethrows the exception from the third attempt.
                if (lastError != null) {
                    throw lastError;
                }
                continue;
            }

            // Ask for a single byte to learn the total size of the encoder.
            Request sizeReq = new Request.Builder()
                    .url(MODEL_URL_BASE + modelFile)
                    .header("Range", "bytes=0-0")
                    .build();
            long fileTotal;
            try (Response sizeResp = client.newCall(sizeReq).execute()) {
                if (!sizeResp.isSuccessful() || sizeResp.body() == null) {
                    throw new IOException("获取文件大小失败: " + modelFile + " HTTP " + sizeResp.code());
                }
                // Takes the total after the last slash of Content-Range. For example, "bytes
                // 0-0/123456" gives 123456. A total of "*" or a number that cannot be parsed
                // leaves fileTotal at 0.
                String cr = sizeResp.header("Content-Range");
                fileTotal = 0;
                if (cr != null) {
                    int slash = cr.lastIndexOf('/');
                    if (slash >= 0) {
                        String part = cr.substring(slash + 1).trim();
                        if (!part.equals("*")) {
                            try { fileTotal = Long.parseLong(part); } catch (NumberFormatException ignore) {}
                        }
                    }
                }
                // Fallback when there is no usable Content-Range. A server that ignores the Range
                // header replies 200 with the whole file, and then the body's contentLength is the
                // full size.
                if (fileTotal <= 0) {
                    fileTotal = sizeResp.body().contentLength();
                    if (fileTotal <= 0) {
                        throw new IOException("获取文件大小无效: " + modelFile);
                    }
                }
            }
            // 20971520 bytes is 20 MiB. Up to that size, one resumable request is used.
            if (fileTotal <= 20971520L) {
                // Up to 20 MB: one resumable request.
                downloadFile(client, modelDir, modelFile);
            } else {
                // Leftover single-stream .tmp is not used by the chunked download.
                File staleTmp = new File(modelDir, modelFile + ".tmp");
                // The merge step below writes to this same .tmp name and opens it without append,
                // so a leftover from a single-stream attempt would otherwise only waste space
                // until then.
                if (staleTmp.exists()) {
                    Log.i("SpeechRecognitionService",
                            "清理旧版下载残留 .tmp: " + modelFile
                                    + " (" + (staleTmp.length() / 1024 / 1024) + "MB)");
                    staleTmp.delete();
                }

                // 16 ranged parts over 4 connections, merged afterwards.
                long chunkSize = (fileTotal + 15) / 16;
                // Four worker threads share the 16 part tasks, so at most four ranged connections
                // are open at a time.
                ExecutorService executor = Executors.newFixedThreadPool(4);
                // The wait below finishes only after the latch has been counted down 16 times,
                // once per part task.
                CountDownLatch latch = new CountDownLatch(16);
                // Holds an IOException recorded by a part task. It is checked only after the wait,
                // so one failed part does not stop the others.
                AtomicReference<IOException> error = new AtomicReference<>();
                // Shared byte counter for progress. It counts only bytes received during this
                // call, not bytes already in part files from an earlier run.
                AtomicLong totalDownloaded = new AtomicLong(0);

                Log.i("SpeechRecognitionService", "开始分片下载模型: " + modelFile + " (" + (fileTotal / 1024 / 1024) + "MB, 16片 x4连接)");

                // chunkSize rounds up so that 16 parts cover the file, and rangeEnd is exclusive.
                // Example: fileTotal 30,000,010 gives chunkSize (30,000,010 + 15) / 16 =
                // 1,875,001, and part 15 spans 28,125,015 to 30,000,010, i.e. 1,874,995 bytes.
                for (int i = 0; i < 16; i++) {
                    int chunkIndex = i;
                    long rangeStart = i * chunkSize;
                    long rangeEnd = Math.min(fileTotal, rangeStart + chunkSize);
                    executor.execute(new ChunkDownloadTask(client, modelDir, modelFile, chunkIndex,
                            rangeStart, rangeEnd, totalDownloaded, fileTotal, error, latch));
                }

                // shutdown only stops new submissions. The 16 tasks already queued still run.
                executor.shutdown();
                try {
                    // Waits at most 15 minutes for all parts. On timeout an IOException is thrown,
                    // and the finally block interrupts the workers still running.
                    if (!latch.await(15, TimeUnit.MINUTES)) {
                        throw new IOException("分片下载超时(15分钟): " + modelFile);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("分片下载被中断: " + modelFile, e);
                } finally {
                    // Always runs, so no worker threads are left behind after success, timeout or
                    // interruption.
                    executor.shutdownNow();
                }

                IOException ex = error.get();
                if (ex != null) throw ex;

                // Every part file must exist and be non-empty before merging starts. The exact
                // per-part length is checked in downloadPart.
                for (int i = 0; i < 16; i++) {
                    File partFile = new File(modelDir, modelFile + ".part" + i + ".tmp");
                    if (!partFile.exists() || partFile.length() == 0) {
                        throw new IOException("分片缺失: " + partFile.getName());
                    }
                }

                File targetFile = new File(modelDir, modelFile);
                File mergeTmp = new File(modelDir, modelFile + ".tmp");
                // Parts are appended in index order 0 to 15, so the byte order matches the
                // original ranges. sync flushes the data to disk before the length check and the
                // rename.
                try (FileOutputStream fos = new FileOutputStream(mergeTmp)) {
                    byte[] buf = new byte[65536];
                    for (int i = 0; i < 16; i++) {
                        File partFile = new File(modelDir, modelFile + ".part" + i + ".tmp");
                        try (FileInputStream fis = new FileInputStream(partFile)) {
                            int len;
                            while ((len = fis.read(buf)) > 0) fos.write(buf, 0, len);
                        }
                    }
                    fos.getFD().sync();
                }
                // The merged length must equal the size learned from the probe. Otherwise the
                // merged file is deleted, and the part files are kept for the next attempt.
                if (mergeTmp.length() != fileTotal) {
                    mergeTmp.delete();
                    throw new IOException("合并后长度不符: " + modelFile + " " + mergeTmp.length() + "/" + fileTotal);
                }
                if (!mergeTmp.renameTo(targetFile)) {
                    mergeTmp.delete();
                    throw new IOException("重命名模型文件失败: " + modelFile);
                }
                Log.i("SpeechRecognitionService", "模型文件合并完成: " + modelFile);
                // Part files are deleted only after the rename has succeeded, so a failed merge
                // can be retried without downloading again.
                for (int i = 0; i < 16; i++) {
                    new File(modelDir, modelFile + ".part" + i + ".tmp").delete();
                }

                // Passes fileTotal as both the total and the downloaded amount, so the progress
                // widgets show the encoder as complete.
                ComponentHolder target = uiTarget;
                if (target != null) {
                    ((MainActivity) target.quaternary).runOnUiThread(new ProgressUpdateTask(target, fileTotal,
                            (ProgressBar) target.primary, fileTotal, (TextView) target.secondary, modelFile));
                }
                Log.i("SpeechRecognitionService", "模型文件下载完成(分片): " + modelFile);
            }
        }

        // Posted to the UI thread once the loop has finished without throwing, including when
        // every file already existed.
        ComponentHolder target = uiTarget;
        if (target != null) {
            ((MainActivity) target.quaternary).runOnUiThread(new DispatchRunnable2(target, 19));
        }
    }

    /**
     * Streams one file into modelFile.tmp and renames it to the final name only after the whole
     * body has been written and synced. A name without .tmp therefore only ever comes from a
     * completed transfer.
     */
    public static void downloadFile(OkHttpClient client, File modelDir, String modelFile) throws IOException {
        File targetFile = new File(modelDir, modelFile);
        // Partial data is kept in .tmp so an interrupted download can resume.
        File tmpFile = new File(modelDir, modelFile + ".tmp");

        // The length of an existing .tmp file is the resume offset. For example, a 5 MB .tmp file
        // leads to the header "Range: bytes=5242880-".
        long startOffset = 0;
        if (tmpFile.exists()) {
            startOffset = tmpFile.length();
        }

        if (startOffset > 0) {
            Log.i("SpeechRecognitionService", "续传模型: " + modelFile + " 从 " + (startOffset / 1024 / 1024) + "MB 处继续");
        } else {
            Log.i("SpeechRecognitionService", "开始下载模型: " + modelFile);
        }

        Request.Builder builder = new Request.Builder().url(MODEL_URL_BASE + modelFile);
        if (startOffset > 0) {
            builder.header("Range", "bytes=" + startOffset + "-");
        }

        try (Response response = client.newCall(builder.build()).execute()) {
            // HTTP 416 means the stored offset cannot be satisfied, for example because it is past
            // the end of the file. Deleting the .tmp file makes the caller's next attempt start
            // from byte 0.
            if (response.code() == 416) {
                // The stored offset is not satisfiable; drop the .tmp so the next try starts over.
                tmpFile.delete();
                throw new IOException("Range请求无效(416)，已重置 .tmp: " + modelFile);
            }
            if (response.isSuccessful() && response.body() != null) {
                // Resume counts only when the server answers 206 to a ranged request. A 200 reply
                // carries the whole file.
                boolean isResume = (response.code() == 206) && startOffset > 0;
                long fileTotal = response.body().contentLength();
                if (fileTotal < 0) fileTotal = 0;

                if (isResume) {
                    // A 206 body only holds the remaining bytes.
                    fileTotal += startOffset;
                } else {
                    // A 200 reply to a ranged request restarts the file. Setting the offset to 0
                    // makes the stream below truncate the .tmp file instead of appending the full
                    // body after the old bytes.
                    startOffset = 0;
                }

                // Opens in append mode only when resuming, so data kept on disk is extended rather
                // than overwritten.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmpFile, startOffset > 0);
                     BufferedSource source = response.body().source()) {
                    long downloaded = startOffset;
                    while (!source.exhausted()) {
                        // At most 8192 bytes: the last read of a body takes what is left, where a
                        // fixed 8192-byte read would end in EOFException.
                        source.request(8192L);
                        byte[] bytes = source.readByteArray(Math.min(8192L, source.getBuffer().size()));
                        fos.write(bytes);

                        downloaded += bytes.length;

                        // Logs about every 8 MiB (8388608 bytes). Each read adds at most 8192
                        // bytes, so the remainder drops below 8192 at most once per 8 MiB crossed.
                        // It is skipped when the size is unknown.
                        if (fileTotal > 0 && downloaded % 8388608L < 8192L) {
                            android.util.Log.d("SpeechRecognitionService",
                                    "下载 " + modelFile + ": " + (downloaded / 1024 / 1024)
                                            + "/" + (fileTotal / 1024 / 1024) + " MB");
                        }

                        // Updates the UI about once per MiB by the same remainder test with
                        // 1048576. downloaded includes the resume offset, so the bar continues
                        // from where the earlier transfer stopped.
                        ComponentHolder target = uiTarget;
                        if (target != null && downloaded % 1048576L < 8192L) {
                            ((MainActivity) target.quaternary).runOnUiThread(new ProgressUpdateTask(target, fileTotal,
                                    (ProgressBar) target.primary, downloaded, (TextView) target.secondary, modelFile));
                        }
                    }
                    // Syncs before the rename, so the final file name never points at data still
                    // waiting in buffers.
                    fos.getFD().sync();
                }

                // If the rename fails, the .tmp file is deleted and the next attempt downloads
                // from scratch.
                if (tmpFile.renameTo(targetFile)) {
                    android.util.Log.i("SpeechRecognitionService", "模型文件下载完成: " + modelFile);
                } else {
                    tmpFile.delete();
                    throw new IOException("重命名模型文件失败: " + modelFile);
                }
            } else {
                throw new IOException("下载失败: " + modelFile + " HTTP " + response.code());
            }
        }
    }

    /**
     * Runs downloadPart up to five times. Each attempt resumes from the current length of the part
     * file, because downloadPart reads that length before it builds its Range header. After the
     * fifth failure it throws that attempt's exception.
     */
    public static void downloadPartWithRetry(OkHttpClient client, File modelDir,
                                             String fileName, int chunkIndex,
                                             long rangeStart, long rangeEnd,
                                             AtomicLong totalDownloaded,
                                             long fileTotal) throws IOException {
        long expected = rangeEnd - rangeStart;
        IOException lastError = null;
        for (int attempt = 1; attempt <= 5; attempt++) {
            try {
                downloadPart(client, modelDir, fileName, chunkIndex, rangeStart, rangeEnd,
                        totalDownloaded, fileTotal);
                File mergeTmp = new File(modelDir, fileName + ".part" + chunkIndex + ".tmp");
                android.util.Log.i("SpeechRecognitionService",
                        "分片下载完成 " + fileName + ".part" + chunkIndex
                                + ": " + (mergeTmp.exists() ? mergeTmp.length() : 0)
                                + "/" + expected + " bytes");
                return;
            } catch (IOException e) {
                lastError = e;
                // The log reports progress from the length of the part file on disk, so it also
                // counts bytes written by earlier attempts.
                File partFile = new File(modelDir, fileName + ".part" + chunkIndex + ".tmp");
                long written = partFile.exists() ? partFile.length() : 0;
                long remaining = Math.max(0, expected - written);
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                android.util.Log.w("SpeechRecognitionService",
                        "分片下载失败 " + fileName + ".part" + chunkIndex
                                + " (第" + attempt + "次): " + reason
                                + " | 已下载 " + (written / 1024) + "KB / " + (expected / 1024) + "KB"
                                + " | 剩余 " + (remaining / 1024) + "KB"
                                + (attempt < 5 ? "，1秒后自动续传" : "，已达最大重试次数"));
                if (attempt < 5) {
                    try {
                        // The pause grows linearly: 1, 2, 3 and 4 seconds after attempts one to
                        // four.
                        Thread.sleep(attempt * 1000L);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        throw lastError;
    }

    /**
     * Fetches bytes [rangeStart, rangeEnd) of the file into fileName.partN.tmp and resumes from
     * whatever part of that range is already on disk. It throws if the server does not return 206
     * or if the part ends up with a length other than rangeEnd minus rangeStart.
     */
    public static void downloadPart(OkHttpClient client, File modelDir,
                                    String fileName, int chunkIndex,
                                    long rangeStart, long rangeEnd,
                                    AtomicLong totalDownloaded,
                                    long fileTotal) throws IOException {
        File partFile = new File(modelDir, fileName + ".part" + chunkIndex + ".tmp");
        long expected = rangeEnd - rangeStart;

        long existing = partFile.exists() ? partFile.length() : 0;
        // A part that is already complete is returned at once with no request, so a rerun after a
        // crash fetches only the missing parts.
        if (existing >= expected) {
            return;
        }

        // Resume the part from what is already on disk.
        long actualStart = rangeStart + existing;

        // The Range end is inclusive, so it is rangeEnd minus 1. Example: rangeStart 1,875,001,
        // rangeEnd 3,750,002 and 500,000 bytes on disk give "bytes=2375001-3750001".
        Request req = new Request.Builder()
                .url(MODEL_URL_BASE + fileName)
                .header("Range", "bytes=" + actualStart + "-" + (rangeEnd - 1))
                .build();

        try (Response resp = client.newCall(req).execute()) {
            if (resp.code() == 416) {
                partFile.delete();
                throw new IOException("分片Range无效(416)，已重置: " + fileName + ".part" + chunkIndex);
            }
            // Only 206 is accepted. A 200 reply would hold the whole file rather than this range,
            // and writing it would corrupt the part.
            if (resp.code() != 206 || resp.body() == null) {
                throw new IOException("分片下载失败: " + fileName + ".part" + chunkIndex + " HTTP " + resp.code());
            }

            long partStartMs = SystemClock.elapsedRealtime();
            long partWritten = 0;

            try {
                // Appends only when bytes already exist. A first attempt creates or truncates the
                // part file.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(partFile, existing > 0);
                     BufferedSource source = resp.body().source()) {
                    while (!source.exhausted()) {
                        // At most 8192 bytes: the last read of a body takes what is left, where a
                        // fixed 8192-byte read would end in EOFException.
                        source.request(8192L);
                        byte[] bytes = source.readByteArray(Math.min(8192L, source.getBuffer().size()));
                        fos.write(bytes);
                        existing += bytes.length;
                        partWritten += bytes.length;
                        // The shared counter is updated for every block, while the UI update below
                        // fires only when this part's own length crosses a MiB boundary, using the
                        // same remainder test as downloadFile.
                        totalDownloaded.addAndGet(bytes.length);

                        ComponentHolder target = uiTarget;
                        if (target != null && existing % 1048576L < 8192L) {
                            ((MainActivity) target.quaternary).runOnUiThread(new ProgressUpdateTask(target, fileTotal,
                                    (ProgressBar) target.primary, totalDownloaded.get(),
                                    (TextView) target.secondary, fileName));
                        }
                    }

                    fos.getFD().sync();
                }
            } catch (IOException e) {
                // Report how far this attempt got before the transfer broke off.
                long elapsed = SystemClock.elapsedRealtime() - partStartMs;
                // Speed is measured in KiB per second for this attempt only. For example,
                // 2,097,152 bytes in 4000 ms give 2,097,152 × 1000 / 4000 / 1024 = 512.
                long speed = elapsed > 0 ? (partWritten * 1000 / elapsed / 1024) : 0;
                android.util.Log.w("SpeechRecognitionService",
                        "分片续传中断 " + fileName + ".part" + chunkIndex
                                + ": 本轮写入 " + (partWritten / 1024) + "KB"
                                + " / 耗时 " + elapsed + "ms / 速度 " + speed + "KB/s");
                throw e;
            }

            // The length check runs after the stream has closed. A body shorter than the range
            // makes this attempt fail, and the retry resumes from the new length.
            if (partFile.length() != expected) {
                throw new IOException("分片未写满: " + fileName + ".part" + chunkIndex + " "
                        + partFile.length() + "/" + expected);
            }
        }
    }

    /**
     * Replaces only rule 1 of a fresh EndpointConfig: an endpoint is detected once at least
     * endpointSilence seconds of trailing silence follow some non-silence, with no minimum
     * utterance length. For example, 1.2f ends an utterance after 1.2 s of quiet following speech.
     * Rules 2 and 3 keep the defaults of the fresh config.
     */
    public static EndpointConfig buildEndpointConfig(float endpointSilence) {
        EndpointConfig endpointConfig = new EndpointConfig();
        endpointConfig.setRule1(new EndpointRule(true, endpointSilence, 0.0f));
        return endpointConfig;
    }

    /**
     * Returns at once when all four files are present. Otherwise it starts a new background thread
     * that receives the activity and the sherpa-model directory under getFilesDir.
     */
    public static void downloadModelFiles(MainActivity activity) {
        File modelDir = new File(activity.getFilesDir(), "sherpa-model");
        if (isModelReady(activity)) {
            return;
        }
        new Thread(new CallbackDispatcher(activity, 26, modelDir)).start();
    }

    /**
     * Copies the model files out of the APK's sherpa-model assets. It returns true only when all
     * four files end up present, so a partial copy returns false and initRecognizer falls back to
     * a network download for the rest. Files that already exist are kept, and per-file failures
     * are only logged.
     */
    public static boolean extractModelFromAssets(Context context, File modelDir) {
        if (isModelComplete(modelDir)) {
            return true;
        }

        if (!modelDir.exists() && !modelDir.mkdirs()) {
            android.util.Log.e("SpeechRecognitionService", "无法创建模型目录: " + modelDir.getAbsolutePath());
            return false;
        }

        boolean anyExtracted = false;
        for (String modelFile : MODEL_FILES) {
            File dst = new File(modelDir, modelFile);
            // A file already on disk counts as extracted, so a directory completed by an earlier
            // download also leads to cleanup and true.
            if (dst.exists() && dst.length() > 0) {
                anyExtracted = true;
                continue;
            }
            // If an asset is missing, open throws an IOException that is caught below. The
            // FileOutputStream is created only after a successful open, so no empty file is left
            // behind for that name.
            try (InputStream is = context.getAssets().open("sherpa-model/" + modelFile);
                 FileOutputStream fos = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                int len;
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fos.getFD().sync();
                android.util.Log.i("SpeechRecognitionService", "从APK解压模型: " + modelFile);
                anyExtracted = true;
            } catch (IOException e) {
                android.util.Log.w("SpeechRecognitionService", "解压模型文件失败(将尝试网络下载): " + modelFile + " - " + e.getMessage());
            }
        }

        // Runs only when at least one file is present and the set is complete. It then removes
        // every .tmp file in the directory, including part files from an interrupted chunked
        // download.
        if (anyExtracted && isModelComplete(modelDir)) {
            // Remove leftovers of earlier network downloads.
            File[] remaining = modelDir.listFiles();
            if (remaining != null) {
                int cleaned = 0;
                for (File f : remaining) {
                    if (f.getName().endsWith(".tmp") && f.delete()) cleaned++;
                }
                if (cleaned > 0) {
                    android.util.Log.i("SpeechRecognitionService", "已清理下载残留 .tmp 文件: " + cleaned + " 个");
                }
            }
            android.util.Log.i("SpeechRecognitionService", "模型已从 APK 内置资源解压就绪");
            return true;
        }
        return false;
    }

    public static boolean isModelReady(Context context) {
        return isModelComplete(new File(context.getFilesDir(), "sherpa-model"));
    }

    /**
     * A file counts as present when it exists with non-zero length; its size and content are not
     * checked. The first missing file is logged and stops the scan.
     */
    public static boolean isModelComplete(File modelDir) {
        for (String modelFile : MODEL_FILES) {
            File file = new File(modelDir, modelFile);
            if (!file.exists() || file.length() == 0) {
                android.util.Log.e("SpeechRecognitionService", "sherpa模型缺少文件: " + modelFile);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy of the newest samples, at most CAPTURE_HISTORY_MAX_SAMPLES and never more
     * than have been written or the buffer can hold. Before any capture it returns an empty array.
     * The whole copy runs while holding the audioBuffer monitor.
     */
    public short[] getRecentAudio() {
        synchronized (audioBuffer) {
            int available = Math.min(audioBuffer.totalSamples, audioBuffer.capacity);
            int maxSamples = Math.min(CAPTURE_HISTORY_MAX_SAMPLES, available);
            if (maxSamples <= 0) {
                return new short[0];
            }

            short[] result = new short[maxSamples];
            // writeIndex is treated as one past the newest sample. Adding capacity before the
            // modulo keeps start non-negative when maxSamples exceeds writeIndex, and maxSamples
            // never exceeds capacity.
            int start = (audioBuffer.writeIndex - maxSamples + audioBuffer.capacity) % audioBuffer.capacity;

            // The newest samples may wrap around the end of the ring buffer.
            if (start + maxSamples <= audioBuffer.capacity) {
                System.arraycopy(audioBuffer.samples, start, result, 0, maxSamples);
            } else {
                // Example with capacity 40000, writeIndex 10000 and maxSamples 32000: start is
                // 18000, so 22000 samples come from 18000 to 39999 and the remaining 10000 come
                // from 0 to 9999.
                int firstPart = audioBuffer.capacity - start;
                System.arraycopy(audioBuffer.samples, start, result, 0, firstPart);
                System.arraycopy(audioBuffer.samples, 0, result, firstPart, maxSamples - firstPart);
            }

            return result;
        }
    }

    /**
     * Runs entirely under MODEL_LOCK, including any network download, so a second caller waits
     * until the first has finished. Only an IOException schedules a retry. Every other failure is
     * reported through notifyError and is not retried.
     */
    public void initRecognizer() {
        synchronized (MODEL_LOCK) {
            try {
                File modelDir = new File(context.getFilesDir(), "sherpa-model");

                // Assets are tried first. The network download runs only when they do not produce
                // a complete set.
                if (!extractModelFromAssets(context, modelDir)) {
                    android.util.Log.w("SpeechRecognitionService", "APK内置模型不可用，开始网络下载（约200MB）...");
                    downloadModelFiles(modelDir);
                }

                if (!isModelComplete(modelDir)) {
                    throw new IOException("sherpa 模型下载不完整");
                }

                String encoderPath = new File(modelDir, MODEL_FILES[0]).getAbsolutePath();
                String decoderPath = new File(modelDir, MODEL_FILES[1]).getAbsolutePath();
                String joinerPath = new File(modelDir, MODEL_FILES[2]).getAbsolutePath();
                String tokensPath = new File(modelDir, MODEL_FILES[3]).getAbsolutePath();

                OnlineTransducerModelConfig transducerConfig = new OnlineTransducerModelConfig();
                transducerConfig.setEncoder(encoderPath);
                transducerConfig.setDecoder(decoderPath);
                transducerConfig.setJoiner(joinerPath);

                OnlineModelConfig modelConfig = new OnlineModelConfig();
                modelConfig.setTransducer(transducerConfig);
                modelConfig.setTokens(tokensPath);
                // numThreads, provider and decoding method are fixed here: two CPU threads and
                // greedy search.
                modelConfig.setNumThreads(2);
                modelConfig.setDebug(false);
                modelConfig.setProvider("cpu");
                modelConfig.setModelType("zipformer");

                OnlineRecognizerConfig recognizerConfig = new OnlineRecognizerConfig();
                recognizerConfig.setModelConfig(modelConfig);
                recognizerConfig.setEnableEndpoint(true);
                recognizerConfig.setDecodingMethod("greedy_search");

                // When endpointSilence is zero or below, no endpoint config is set and the
                // recognizer keeps the library's defaults, although endpoint detection is still
                // enabled.
                if (endpointSilence > 0.0f) {
                    recognizerConfig.setEndpointConfig(buildEndpointConfig(endpointSilence));
                }

                android.util.Log.d("SpeechRecognitionService", "开始加载 sherpa-onnx 模型...");
                // A null AssetManager makes sherpa-onnx read the model paths from the file system,
                // which is why absolute paths under getFilesDir are passed.
                OnlineRecognizer createdRecognizer = new OnlineRecognizer(null, recognizerConfig);
                OnlineStream createdStream = createdRecognizer.createStream("");
                synchronized (stateLock) {
                    if (released) {
                        createdStream.release();
                        createdRecognizer.release();
                        return;
                    }
                    recognizer = createdRecognizer;
                    recognizerStream = createdStream;
                }
                android.util.Log.i("SpeechRecognitionService", "sherpa-onnx 识别器初始化成功");
            } catch (IOException e) {
                android.util.Log.e("SpeechRecognitionService", "sherpa初始化失败(IO): " + e.getMessage(), e);
                // modelLoading is set back to true, so startRecognition keeps deferring during the
                // 30-second wait instead of reporting that the recognizer is missing.
                synchronized (stateLock) {
                    if (!released) {
                        initFailed = true;
                        modelLoading = true;
                        // Retry initialization after 30 seconds.
                        mainHandler.removeCallbacks(retryInitTask);
                        mainHandler.postDelayed(retryInitTask, 30000L);
                    }
                }
            } catch (UnsatisfiedLinkError e) {
                // This catch must come before the general Error catch, because
                // UnsatisfiedLinkError is a subclass of Error and would otherwise never be
                // reached.
                android.util.Log.e("SpeechRecognitionService", "sherpa native库加载失败(荣耀设备常见): " + e.getMessage(), e);
                notifyError("语音引擎加载失败，请重启应用");
            } catch (Exception e) {
                android.util.Log.e("SpeechRecognitionService", "sherpa初始化出现异常: " + e.getMessage(), e);
                notifyError("语音识别初始化异常: " + e.getMessage());
            } catch (Error e) {
                android.util.Log.e("SpeechRecognitionService", "sherpa初始化发生严重错误: " + e.getMessage(), e);
                notifyError("语音引擎严重错误");
            }
        }
    }

    /**
     * Without a listener the message is dropped, and only the log lines at the call site remain.
     * With a listener, delivery is posted to the main looper.
     */
    public void notifyError(String errorMessage) {
        if (resultListener != null) {
            mainHandler.post(new TranslationCallbackTask(this, errorMessage, 0));
        }
    }

    /**
     * Capture is stopped first, then SCO is stopped, the receiver and the headset proxy are
     * released, and finally the stream and then the recognizer that created it. After release,
     * startRecognition finds recognizer null with modelLoading false and reports an error instead
     * of deferring.
     */
    public void release() {
        stopCapture();
        stopScoAudio();

        try {
            // Runs even when the constructor never registered the receiver. The resulting
            // exception is caught and logged.
            context.unregisterReceiver(bluetoothReceiver);
            Log.v("SpeechRecognitionService","\u84dd\u7259\u5e7f\u64ad\u63a5\u6536\u5668\u5df2\u6ce8\u9500");
        } catch (Exception e) {
            Log.e("SpeechRecognitionService","\u6ce8\u9500\u84dd\u7259\u5e7f\u64ad\u63a5\u6536\u5668\u5931\u8d25: " + e.getMessage());
        }

        if (bluetoothAdapter != null && headsetProxy != null) {
            try {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
                headsetProxy = null;
                Log.v("SpeechRecognitionService","\u84dd\u7259Headset Profile\u5df2\u91ca\u653e");
            } catch (Exception e) {
                Log.e("SpeechRecognitionService","\u91ca\u653e\u84dd\u7259Headset Profile\u5931\u8d25: " + e.getMessage());
            }
        }

        // The stream is released before the recognizer, and both references are set to null under
        // stateLock.
        synchronized (stateLock) {
            released = true;
            if (recognizerStream != null) {
                try {
                    recognizerStream.release();
                } catch (Exception e) {
                    android.util.Log.e("SpeechRecognitionService", "关闭stream失败: " + e.getMessage());
                }
                recognizerStream = null;
            }
            if (recognizer != null) {
                try {
                    recognizer.release();
                } catch (Exception e) {
                    android.util.Log.e("SpeechRecognitionService", "关闭识别器失败: " + e.getMessage());
                }
                recognizer = null;
            }
        }

        // Clearing the flags and the pending retry stops a queued retryInitTask from running after
        // release.
        modelLoading = false;
        pendingStart = false;
        initFailed = false;
        mainHandler.removeCallbacks(retryInitTask);
        android.util.Log.d("SpeechRecognitionService", "语音识别服务已释放");
    }

    /**
     * Checks run in order: an already running session is ignored, a missing recognizer is deferred
     * while loading or otherwise reported, missing RECORD_AUDIO permission is reported, and only
     * then does capture start.
     */
    public void startRecognition() {
        if (recognitionActive.get()) {
            android.util.Log.w("SpeechRecognitionService", "语音识别已经在进行中");
            return;
        }
        // If the recognizer is missing while modelLoading is false, the model load has ended
        // without a recognizer, so an error is reported.
        if (recognizer == null) {
            if (modelLoading) {
                // Start automatically once the model has been loaded.
                pendingStart = true;
                android.util.Log.i("SpeechRecognitionService", "sherpa 模型加载中，暂缓启动识别，初始化完成后自动开始");
                return;
            }
            notifyError("语音识别器未初始化");
            return;
        }

        // The permission is checked at runtime on every start, because it can be revoked while the
        // app is running.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            notifyError("请授予麦克风权限以使用语音识别功能");
            return;
        }

        try {
            android.util.Log.d("SpeechRecognitionService", "使用MIC音频源(设备麦克风)");
            startCapture();
        } catch (Exception e) {
            android.util.Log.e("SpeechRecognitionService", "启动语音识别失败: " + e.getMessage());
            notifyError("启动语音识别失败: " + e.getMessage());
            stopCapture();
        }
    }

    /**
     * Opens a 16 kHz mono 16-bit AudioRecord from the device microphone, starts recording,
     * notifies the listener on the main thread, and starts the capture thread. Any exception is
     * reported and followed by stopCapture.
     */
    public void startCapture() {
        try {
            android.util.Log.d("SpeechRecognitionService", "使用MIC音频源(设备麦克风)");
            android.util.Log.d("SpeechRecognitionService", "开始录音，音频源: " + "MIC");

            int bufferSize = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );

            // Sets a floor of 4096 bytes, which is 2048 16-bit samples. Because getMinBufferSize
            // returns a negative error code when the parameters are unsupported, max also turns
            // such a code into 4096.
            int recordBufferSize = Math.max(4096, bufferSize);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordBufferSize
            );

            // If initialization failed, an error is reported and the method returns before any
            // flag is set, so stopCapture would treat the session as never started.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                notifyError("音频录制初始化失败");
                audioRecord.release();
                audioRecord = null;
                return;
            }

            // The flags are set before startRecording. If startRecording or the thread start
            // throws, the stopCapture call in the catch block sees recognitionActive true and
            // actually releases the recorder.
            recognitionActive.set(true);
            captureActive.set(true);
            audioRecord.startRecording();

            if (resultListener != null) {
                mainHandler.post(new SherpaInitTask(this, 4));
            }

            // The capture thread is started only after recording has begun and the flags are set.
            captureThread = new Thread(new CaptureTask(this, 20));
            captureThread.start();
            android.util.Log.d("SpeechRecognitionService", "语音识别开始");
        } catch (Exception e) {
            android.util.Log.e("SpeechRecognitionService", "启动内部语音识别失败: " + e.getMessage());
            notifyError("启动语音识别失败: " + e.getMessage());
            stopCapture();
        }
    }

    /**
     * Returns immediately unless a session is active, so calling it twice is harmless. Any
     * exception during teardown is logged, and SCO is still stopped.
     */
    public void stopCapture() {
        if (!recognitionActive.get()) return;

        // The flags are cleared before the recorder is released and the thread is interrupted.
        captureActive.set(false);
        recognitionActive.set(false);
        try {
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
            }
            // Waits at most one second for the capture thread. After that, the reference is
            // dropped whether or not the thread has ended.
            if (captureThread != null && captureThread.isAlive()) {
                captureThread.interrupt();
                try {
                    captureThread.join(1000);
                } catch (InterruptedException e) {
                    android.util.Log.e("SpeechRecognitionService", "等待识别线程结束被中断: " + e.getMessage());
                }
                captureThread = null;
            }
            if (resultListener != null) {
                mainHandler.post(new SherpaInitTask(this, 2));
            }
            stopScoAudio();
            android.util.Log.d("SpeechRecognitionService", "语音识别停止");
        } catch (Exception e) {
            android.util.Log.e("SpeechRecognitionService", "停止语音识别失败: " + e.getMessage());
            try {
                stopScoAudio();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stops Bluetooth SCO, turns SCO routing off and resets the audio mode to MODE_NORMAL whether
     * or not SCO was in use. The previous mode and SCO state are captured first only for the
     * diagnostic log line, and failures are logged, never thrown.
     */
    public void stopScoAudio() {
        AudioManager am = audioManager;
        try {
            int oldMode = am.getMode();
            boolean oldSco = am.isBluetoothScoOn();
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
            Log.v("SpeechRecognitionService","SCO\u97f3\u9891\u8fde\u63a5\u5df2\u505c\u6b62");
            Log.v("VoiceCallDiag", "speech_stop_sco mode:" + oldMode +
                    "->" + am.getMode() + ", sco:" +
                    oldSco + "->" + am.isBluetoothScoOn());
        } catch (Exception e) {
            Log.e("SpeechRecognitionService","\u505c\u6b62SCO\u97f3\u9891\u8fde\u63a5\u5931\u8d25: " + e.getMessage());
            Log.e("VoiceCallDiag", "speech_stop_sco_failed: " + e.getMessage());
        }
    }
}
