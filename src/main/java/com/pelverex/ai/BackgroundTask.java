/*
 * Runs one of four background jobs, chosen by kind, with three untyped arguments cast to the types
 * that branch needs. Kind 0 looks for a new recording in RecorderActivity.displayList by timestamp
 * and retries on the main looper until it finds one. Kind 1 writes synthesized speech to a
 * temporary WAV file and plays it with MediaPlayer, dropping results whose request id is stale.
 * Kind 2 starts another image recognition attempt, and every other kind downloads one image of a
 * batch into the app's images directory and updates a shared counter. The meaning of attempt
 * changes with kind: a retry delay, a request id, a previous attempt number or a batch total.
 */
package com.pelverex.ai;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.service.ImageRecognizer;
import com.pelverex.ai.util.TtsCompletionListener;
import com.pelverex.ai.util.TtsErrorListener;
import com.pelverex.ai.util.TtsPlayer;
import com.pelverex.ai.view.VoiceCommandView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import app.speech.RecognitionManager;
import okhttp3.Request;
import okhttp3.Response;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run(): 0, 1, 2, or any other value for the image download.
     */
    public final int kind;

    /**
     * Kind 0 uses this as the repost delay in milliseconds. Kind 1 compares it with
     * TtsPlayer.requestId, kind 2 adds one to it, and the download branch uses it as the number of
     * images in the batch.
     */
    public final int attempt;

    public final Object first;

    public final Object second;

    public final Serializable third;

    public BackgroundTask(Object arg1, Object arg2, Serializable arg3, int arg4, int kind) {
        this.kind = kind;
        this.attempt = arg4;
        this.first = arg1;
        this.second = arg2;
        this.third = arg3;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The trailing
     * separator means a sibling such as "images2" does not count as inside "images". An
     * IOException returns false, so the caller treats the file as outside the directory.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a kind 1 task: callback runs whenever playback cannot go ahead, and audioData is the
     * synthesized audio.
     */
    public BackgroundTask(int attempt, Runnable callback, Context context, byte[] audioData) {
        this.kind = 1;
        this.attempt = attempt;
        this.first = callback;
        this.second = context;
        this.third = audioData;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Picks the displayList entry whose extracted timestamp equals the recording timestamp
            // in second. Without an exact match it picks the entry whose timestamp is numerically
            // closest.
            case 0:
                FragmentTasks.ChatMessageAppend chatMessageAppend = (FragmentTasks.ChatMessageAppend) this.first;
                RecorderActivity activity = (RecorderActivity) chatMessageAppend.target;
                String str = null;
                boolean fileFound = false;
                Log.d("RecorderActivity", "开始检查文件列表，共" + activity.displayList.size() + "个文件");

                // Holds the smallest absolute difference seen so far. For recording 1000 with
                // files at 990 and 1020, the differences are 10 and 20, so the 990 file is kept.
                long min = Long.MAX_VALUE;
                for (int i = 0; i < activity.displayList.size(); i++) {
                    String filename = activity.displayList.get(i);
                    Log.d("RecorderActivity", "检查文件 " + i + ": " + filename);
                    String extractTimestamp = RecorderActivity.extractTimestamp(filename);
                    StringBuilder append = LogHelper.AppLogger.buildMessage("文件时间戳: ", extractTimestamp, ", 录音时间戳: ");
                    Object serializable = this.second;
                    Log.d("RecorderActivity", append.append((String) serializable).toString());
                    String str2 = (String) serializable;
                    // An exact match ends the search at once and wins over any closer numeric
                    // candidate found before it.
                    if (extractTimestamp.equals(str2)) {
                        fileFound = true;
                        str = filename;
                        LogHelper.AppLogger.logWarning("新录制的文件已出现在列表中: ", filename, "RecorderActivity");
                        break;
                    }
                    // Entries with no timestamp are skipped, and non-numeric timestamps are logged
                    // and ignored, so neither can become the closest match.
                    if (!extractTimestamp.isEmpty()) {
                        try {
                            long abs = Math.abs(Long.parseLong(extractTimestamp) - Long.parseLong(str2));
                            if (abs < min) {
                                min = abs;
                                str = filename;
                            }
                        } catch (NumberFormatException e) {
                            Log.e("RecorderActivity", "时间戳格式错误: " + e.getMessage());
                        }
                    }
                }

                Serializable serializable2 = this.third;
                // With no exact match, the closest numeric candidate is accepted, so the search
                // fails only when no entry has a parseable timestamp.
                if (!fileFound && str != null) {
                    fileFound = true;
                    Log.d("RecorderActivity", "使用最接近的文件: " + str + "，时间差: " + min);
                }
                if (fileFound && str != null) {
                    activity.runOnUiThread(new ActivityTask(chatMessageAppend, 25, new String[]{str}));
                    // The int[] in third holds the attempt count at index 0. This method only
                    // reads it for logging.
                    Log.d("RecorderActivity", "文件查找成功，共尝试 " + ((int[]) serializable2)[0] + " 次");
                    return;
                }
                Log.w("RecorderActivity", "第 " + ((int[]) serializable2)[0] + " 次尝试未找到文件，继续重试");
                // Nothing usable was found, so chatMessageAppend is posted again after attempt
                // milliseconds. This method sets no upper limit on retries.
                Looper mainLooper = Looper.getMainLooper();
                Handler handler = new Handler(mainLooper);
                handler.postDelayed(chatMessageAppend, this.attempt);
                return;
            case 1:
                Context context = (Context) this.second;
                int i2 = TtsPlayer.requestId;
                // The stored request id differs from the current one when a newer utterance has
                // been requested, so this late result is not played. The callback still runs so
                // the caller is not left waiting.
                if (this.attempt != i2) {
                    Log.d("VoiceSpeak", "这句已被顶掉，丢弃迟到的合成结果");
                    TtsPlayer.runCallback((Runnable) this.first);
                    return;
                }
                byte[] bArr = (byte[]) this.third;
                // Audio of 44 bytes or fewer is rejected as invalid.
                if (bArr.length <= 44) {
                    Log.e("VoiceSpeak", "TTS 音频数据无效");
                    TtsPlayer.runCallback((Runnable) this.first);
                    return;
                }
                File file = null;
                try {
                    File cacheDir = context.getCacheDir();
                    // The audio goes to a unique temporary file in the cache directory. If writing
                    // fails, any partial file is deleted and the callback runs.
                    file = File.createTempFile("moment_tts_", ".wav", cacheDir);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(bArr);
                    }
                } catch (Exception e2) {
                    f_2.t(e2, new StringBuilder("写入 TTS 临时文件失败: "), "VoiceSpeak");
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    TtsPlayer.runCallback((Runnable) this.first);
                    return;
                }
                // The file is published in TtsPlayer.currentFile before the player is built, so it
                // is already set if playback setup fails below.
                TtsPlayer.currentFile = file;
                MediaPlayer mediaPlayer = null;
                try {
                    mediaPlayer = new MediaPlayer();
                    // Stream type 3 is AudioManager.STREAM_MUSIC. prepare() is synchronous, so the
                    // listeners are attached to a player that is ready to start.
                    mediaPlayer.setAudioStreamType(3);
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    mediaPlayer.prepare();
                    // Both listeners receive the player, the file, the request id captured above
                    // and the callback, so completion or error can release and clean up that
                    // particular utterance.
                    mediaPlayer.setOnCompletionListener(new TtsCompletionListener(mediaPlayer, file, i2, (Runnable) this.first));
                    mediaPlayer.setOnErrorListener(new TtsErrorListener(mediaPlayer, file, i2, (Runnable) this.first));
                    TtsPlayer.currentPlayer = mediaPlayer;
                    mediaPlayer.start();
                    Log.d("VoiceSpeak", "开始朗读(" + bArr.length + " 字节)");
                    return;
                } catch (Exception e3) {
                    Log.e("VoiceSpeak", "播放 TTS 音频失败: " + e3.getMessage());
                    TtsPlayer.releasePlayer(mediaPlayer);
                    TtsPlayer.deleteAudioFile(file);
                    TtsPlayer.runCallback((Runnable) this.first);
                    return;
                }
            // Starts the next image recognition attempt. The new RecognitionManager callback
            // carries the view, image path, incremented attempt number and prompt, so a later
            // retry can continue counting.
            case 2:
                RecognitionManager manager = (RecognitionManager) this.first;
                int nextAttempt = this.attempt + 1;
                String imagePath = (String) this.second;
                String prompt = (String) this.third;
                VoiceCommandView view = (VoiceCommandView) manager.lock;
                // getClass() throws NullPointerException when lock is null, which stops the branch
                // before any recognizer is created.
                view.getClass();
                ImageRecognizer recognizer = new ImageRecognizer();
                recognizer.recognizeImage(imagePath, prompt, new RecognitionManager(view, imagePath, nextAttempt, prompt));
                return;
            // Downloads one image of a batch. third is the completion counter shared across the
            // batch, and attempt is the batch total passed to the progress calls.
            default:
                app.audio.ui.FileFragment api = (app.audio.ui.FileFragment) this.first;
                FileItem fileItem = (FileItem) this.second;
                AtomicInteger atomicInteger = (AtomicInteger) this.third;
                int i3 = this.attempt;
                api.getClass();
                try {
                    api.logEvent("download_image_start " + fileItem.fileName);
                    String imageUrl = api.buildFileUrl(fileItem.url);
                    // A missing URL is thrown as an IOException so it follows the same failure
                    // path as a network error.
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        throw new IOException("无法构造图片URL: ".concat(fileItem.url));
                    }
                    Log.d("FileFragment", "下载图片: " + imageUrl);
                    Request build = new Request.Builder().url(imageUrl).build();
                    // try-with-resources closes the response on every path, including the
                    // size-check failure thrown further down.
                    try (Response execute = api.httpClient.newCall(build).execute()) {
                        if (!execute.isSuccessful()) {
                            throw new IOException("下载失败: " + execute.code() + " " + execute.message());
                        }
                        File filesDir = api.getContext().getFilesDir();
                        File file2 = new File(filesDir, "images");
                        if (!file2.exists()) {
                            file2.mkdirs();
                        }
                        String str3 = fileItem.fileName;
                        File file3 = new File(file2, str3);
                        String str4 = fileItem.fileName;
                        String str5 = str4 + ".part";
                        File file4 = new File(file2, str5);
                        // Rejects file names that would resolve outside the images directory, for
                        // example one containing "../". Both the final name and its ".part" name
                        // are checked.
                        if (!isInsideDir(file2, file3) || !isInsideDir(file2, file4)) {
                            throw new IOException("无效文件名: " + str3);
                        }
                        // A leftover ".part" file is removed so the new download starts from an
                        // empty file.
                        if (file4.exists()) {
                            file4.delete();
                        }

                        // Download into a ".part" file first and rename it once the size check passes
                        try (InputStream inputStream = execute.body().byteStream();
                             FileOutputStream fileOutputStream = new FileOutputStream(file4)) {
                            byte[] bArr2 = new byte[8192];
                            long j = 0;
                            // Progress is logged each time the total passes another 262144 bytes.
                            // After reads totalling 270336 bytes one line is logged and the next
                            // threshold becomes 524288.
                            long j2 = 262144;
                            while (true) {
                                int read = inputStream.read(bArr2);
                                if (read == -1) {
                                    break;
                                }
                                fileOutputStream.write(bArr2, 0, read);
                                long j3 = j + read;
                                j = j3;
                                if (j3 >= j2) {
                                    api.logEvent("download_image_progress " + fileItem.fileName + " bytes=" + j);
                                    j2 += 262144;
                                }
                            }
                            long expectedSize = fileItem.expectedSize;
                            // An expectedSize of zero or less turns off the check. Otherwise any
                            // difference fails the download and leaves the final file name
                            // untouched.
                            if (expectedSize > 0 && j != expectedSize) {
                                throw new IOException("图片大小校验失败 expected=" + expectedSize + ", actual=" + j);
                            }
                            file4.renameTo(file3);
                            api.addWatermark(file3);
                            Log.d("FileFragment", "图片下载完成（含水印）: " + file3.getAbsolutePath() + " (" + file3.length() + " bytes)");
                            api.onItemDownloaded(fileItem);
                            api.logEvent("download_image_finish " + fileItem.fileName);
                            // The shared counter is incremented only after the image is renamed,
                            // watermarked and reported, and the new count goes to the progress
                            // update.
                            int done = atomicInteger.incrementAndGet();
                            Log.d("FileFragment", "图片下载完成进度: " + done + "/" + i3);
                            api.updateDownloadProgress(done, i3);
                            api.checkDownloadsFinished(atomicInteger, i3);
                        }
                    }
                } catch (Exception e4) {
                    Log.e("FileFragment", "下载图片失败: " + e4.getMessage());
                    // Cleanup is skipped when getContext() returns null, but the failure is still
                    // counted.
                    if (api.getContext() != null) {
                        File filesDir2 = api.getContext().getFilesDir();
                        File file5 = new File(filesDir2, "images");
                        String partName = resetPayState.StringUtil.concat(new StringBuilder(), fileItem.fileName, ".part");
                        File file6 = new File(file5, partName);
                        if (isInsideDir(file5, file6) && file6.exists()) {
                            file6.delete();
                        }
                    }
                    api.failedDownloads++;
                    api.updateDownloadProgress(atomicInteger.incrementAndGet(), i3);
                    api.checkDownloadsFinished(atomicInteger, i3);
                    return;
                }
                return;
        }
    }
}
