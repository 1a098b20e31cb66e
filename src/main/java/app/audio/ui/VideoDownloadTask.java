/*
 * Downloads one video over HTTP into a "videos" folder under the app's files directory, and
 * reports the result to the owning FileFragment. It streams the response body to a ".part" file
 * and then renames it to the final name. On success it records the local file, marks the item
 * downloaded and advances the progress count. On an exception it counts a failure instead. Tasks
 * created for one batch share the same completedCount, so the fragment's completion check sees the
 * combined progress of every task.
 */
package app.audio.ui;

import android.util.Log;

import com.pelverex.ai.fragment.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

public final class VideoDownloadTask implements Runnable {

    /**
     * Shared across the tasks of one batch, so it is atomic. Each task increments it on success or
     * on a caught failure.
     */
    public final AtomicInteger completedCount;
    public final FileItem item;
    public final FileFragment fragment;
    public final int totalCount;
    public final String videoKey;


    public VideoDownloadTask(FileFragment fragment, FileItem item, String videoKey, AtomicInteger completedCount, int totalCount) {

        this.fragment = fragment;
        this.item = item;
        this.videoKey = videoKey;
        this.completedCount = completedCount;
        this.totalCount = totalCount;
    }

    @Override
    public final void run() {
        // Copies the fields into locals for use by the long body below.
        FileItem item = this.item;
        String videoKey = this.videoKey;
        AtomicInteger completedCount = this.completedCount;
        int totalCount = this.totalCount;
        FileFragment fragment = this.fragment;

        try {
            fragment.logEvent("download_video_start " + item.name);
            String videoUrl = fragment.buildVideoUrl(videoKey);
            // A null or empty URL becomes an IOException, so it follows the same failure path as a
            // network error.
            if (videoUrl == null || videoUrl.isEmpty()) {
                throw new IOException("无法构造视频URL: " + videoKey);
            }
            Log.d("FileFragment", "" + videoUrl);
            // execute() is OkHttp's synchronous call, so run() blocks its thread until the
            // response headers arrive.
            Response response = fragment.httpClient.newCall(new Request.Builder().url(videoUrl).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("" + response.code() + " " + response.message());
                }
                File file = new File(fragment.getContext().getFilesDir(), "videos");
                if (!file.exists()) {
                    // The boolean result of mkdirs is ignored. If the folder cannot be made,
                    // opening the stream below fails instead.
                    file.mkdirs();
                }
                // Both names go through resolveInside, so an item name that escapes the folder
                // raises an IOException before anything is written.
                File videoFile = resolveInside(file, item.name);
                File partFile = resolveInside(file, item.name + ".part");
                if (partFile.exists()) {
                    // Clears a leftover partial file so the stream starts from an empty file.
                    partFile.delete();
                }
                InputStream byteStream = response.body().byteStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                    try {
                        byte[] buffer = new byte[8192];
                        long total = 0;
                        // The first progress event fires once total reaches 524288. With full
                        // 8192-byte reads, that is after 64 reads. The next threshold is 1048576.
                        long nextReport = 524288;
                        while (true) {
                            int read = byteStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            total += (long) read;
                            // report progress every 512 KiB
                            if (total >= nextReport) {
                                fragment.logEvent("download_video_progress " + item.name + " bytes=" + total);
                                nextReport += 524288;
                            }
                        }
                        long expectedSize = item.size;
                        // A size of zero or less means unknown, so there is no check. A mismatch
                        // is only logged, and the file is still kept.
                        if (expectedSize > 0 && total != expectedSize) {
                            Log.w("FileFragment", "视频大小不匹配但仍接受: expected=" + expectedSize + ", actual=" + total);
                        }
                        if (videoFile.exists()) {
                            // Deletes any earlier copy so the rename can replace it.
                            videoFile.delete();
                        }
                        if (partFile.renameTo(videoFile)) {
                            Log.d("FileFragment", "视频下载完成: " + videoFile.getAbsolutePath() + " (" + total + " bytes)");
                            fragment.setLocalFile(item, FileFragment.toLocalFile(videoFile.getAbsolutePath()));
                            fragment.onItemDownloaded(item);
                            fragment.logEvent("download_video_finish " + item.name);
                            // The counter is incremented after setLocalFile and onItemDownloaded.
                            // That way, when checkDownloadsFinished runs, this item is already
                            // recorded.
                            int incrementAndGet = completedCount.incrementAndGet();
                            Log.d("FileFragment", "视频下载完成进度: " + incrementAndGet + "/" + totalCount);
                            fragment.updateDownloadProgress(incrementAndGet, totalCount);
                            fragment.checkDownloadsFinished(completedCount, totalCount);
                            // This path returns from inside the try blocks, so each resource is
                            // closed here by hand, innermost first.
                            fileOutputStream.close();
                            byteStream.close();
                            response.close();
                            return;
                        }
                        throw new IOException("视频临时文件重命名失败: " + partFile.getAbsolutePath());
                    } catch (Throwable th) {
                        try {
                            fileOutputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                } catch (Throwable th3) {
                    if (byteStream != null) {
                        try {
                            byteStream.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                    }
                    throw th3;
                }
            } catch (Throwable th5) {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable th6) {
                        th5.addSuppressed(th6);
                    }
                }
                throw th5;
            }
        } catch (Exception e) {
            Log.e("FileFragment", "下载视频失败: " + e.getMessage());
            // A failure still advances completedCount. Because of this, the batch can reach
            // totalCount and finish even when some downloads fail.
            fragment.failedDownloads++;
            int incrementAndGet2 = completedCount.incrementAndGet();
            fragment.updateDownloadProgress(incrementAndGet2, totalCount);
            fragment.checkDownloadsFinished(completedCount, totalCount);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. For example, a name of "../x" resolves
     * outside base, fails the prefix test and throws. The trailing separator keeps a sibling
     * folder such as "videos2" from passing the test.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("无效的视频文件名: " + name);
        }
        return target;
    }
}
