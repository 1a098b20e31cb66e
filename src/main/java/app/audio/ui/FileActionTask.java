/*
 * Runs one file operation for a FileFragment, picked by an integer mode: it downloads a video into
 * the app's private videos directory, loads an image from a local file, the cache or the network,
 * queues a download on the fragment's executor, copies a video into the system MediaStore, or
 * starts playback from a URL. All blocking work runs on the thread that calls run, and each result
 * goes back by posting another Runnable to the fragment's activity UI thread. Modes chain: mode 2
 * submits a mode 3 task to the executor, and a failed mode 3 posts a mode 6 task that plays from
 * the URL. The shared state is the fragment's httpClient, imageCache, apiUrl, executor and
 * audioPlayer.
 */
package app.audio.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.MultiActionRunnable;
import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.service.ServiceTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * All fields are final, so one instance always performs the same operation; chaining to another
 * mode means building a new instance with the same inputs and a different mode.
 */
public final class FileActionTask implements Runnable {
    public final FileFragment fragment;
    public final FileItem fileItem;
    public final String url;
    /**
     * Values 0 to 5 select the matching case, and any other value, such as the 6 that mode 3
     * posts, falls through to URL playback.
     */
    public final int mode;

    public FileActionTask(FileFragment fragment, FileItem fileItem, String url, int mode) {
        this.fragment = fragment;
        this.fileItem = fileItem;
        this.url = url;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Every case returns straight after its work, so no case falls through into the next one.
        switch (mode) {
        case 0: {
            // 下载视频到应用私有目录
            FileItem fileItem = this.fileItem;
            String url = this.url;
            FileFragment fragment = this.fragment;
            try {
                // 创建应用私有目录来保存视频文件
                File appDir = new File(fragment.getContext().getFilesDir(), "videos");
                // The result of mkdirs is ignored; if the directory still can't be made, opening
                // the FileOutputStream below throws, and the catch reports it.
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                
                // A name that would escape the videos directory, such as "../x.mp4", throws here
                // and is reported through the same catch as a failed download.
                File localFile = resolveInside(appDir, fileItem.name);
                
                // 如果文件已存在，不再下载
                if (localFile.exists()) {
                    // An existing file of any length counts as already downloaded, and it is
                    // reported with code 6 instead of the code 7 used after a fresh download.
                    Log.d("FileFragment", "视频文件已存在: " + localFile.getAbsolutePath());
                    fragment.getActivity().runOnUiThread(new TaskRunnable(fragment, 6));
                } else {
                    // 下载视频文件到本地
                    Log.d("FileFragment", "开始下载视频: " + url + " 到 " + localFile.getAbsolutePath());
                    
                    Request request = new Request.Builder().url(url).build();
                    // Try-with-resources closes the response, and so releases its connection, on
                    // every path, including the IOException thrown for a bad status.
                    try (Response response = fragment.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            try (InputStream inputStream = response.body().byteStream();
                                 OutputStream outputStream = new FileOutputStream(localFile)) {
                                
                                // Copies in 8 KB chunks so that a large video is never held in
                                // memory; totalBytes is a long and keeps counting correctly past 2
                                // GB.
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                long totalBytes = 0;
                                
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                    totalBytes += bytesRead;
                                }
                                
                                Log.d("FileFragment", "视频下载完成: " + localFile.getAbsolutePath() + " (" + totalBytes + " bytes)");
                                
                                fragment.getActivity().runOnUiThread(new TaskRunnable(fragment, 7));
                            } catch (IOException e) {
                                localFile.delete();
                                throw e;
                            }
                        } else {
                            // Turning a non-2xx status into an IOException sends HTTP errors down
                            // the same reporting path as network and write failures.
                            throw new IOException("下载失败: " + response.code() + " " + response.message());
                        }
                    }
                }
                
            } catch (Exception e) {
                // Catches any failure in this mode, whether from directory setup, name validation,
                // the network or the disk, and reports it to the UI with SaveErrorRunnable code 1.
                Log.e("FileFragment", "下载视频失败: " + e.getMessage());
                fragment.getActivity().runOnUiThread(new SaveErrorRunnable(fragment, e, 1));
            }
        return;
        }
        case 1: {
            // 查看图片
            FileItem fileItem = this.fileItem;
            FileFragment fragment = this.fragment;
            try {
                Bitmap bitmap = null;
                
                // 首先检查本地文件是否存在
                File localFile = fragment.getLocalFile(fileItem);
                // The local copy wins when it exists and has at least one byte; a zero-length file
                // is skipped because decoding it can only fail.
                if (localFile != null && localFile.exists() && localFile.length() > 0) {
                    bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                    // A failed local decode is not treated as an error here; bitmap stays null, so
                    // the URL lookup below runs next.
                    if (bitmap != null) {
                        Log.d("FileFragment", "从本地文件查看图片成功: " + localFile.getAbsolutePath());
                        Log.d("FileFragment", "加载的图片尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    } else {
                        Log.w("FileFragment", "本地图片文件存在但解码失败，将回退网络: " + localFile.getAbsolutePath());
                    }
                }
                
                // 如果本地文件不存在或加载失败，则按URL加载
                if (bitmap == null) {
                    // 检查URL是否是本地文件路径
                    String imageSource = url;
                    
                    if (imageSource.startsWith("/data/user/") || imageSource.startsWith("file://")) {
                        // 这是本地文件路径，直接从文件加载
                        String filePath = imageSource;
                        if (filePath.startsWith("file://")) {
                            filePath = filePath.substring(7); // 移除 "file://" 前缀
                        }
                        
                        Log.d("FileFragment", "加载本地图片文件: " + filePath);
                        // decodeFile returns null for a missing or undecodable file, and that null
                        // reaches the error report with code 14 further down.
                        bitmap = BitmapFactory.decodeFile(filePath);
                        Log.d("FileFragment", "本地图片加载成功，大小: " + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
                    } else {
                        // 检查缓存
                        if (fragment.imageCache != null) {
                            // The cache key is the original source string, not the full URL built
                            // below, so a relative path and its absolute form are cached under
                            // separate keys.
                            bitmap = fragment.imageCache.getBitmap(imageSource);
                            if (bitmap != null) {
                                Log.d("FileFragment", "从缓存获取图片成功: " + imageSource);
                            }
                        }
                        
                        // 如果缓存中没有，从网络加载
                        if (bitmap == null) {
                            // apiUrl is needed only to fetch from the network; when it is null the
                            // method returns without posting any UI callback.
                            if (fragment.apiUrl != null) {
                                // 构建完整URL
                                String fullImageUrl = imageSource;
                                if (!imageSource.startsWith("http://") && !imageSource.startsWith("https://")) {
                                    String baseUrl = fragment.apiUrl.substring(0, fragment.apiUrl.indexOf("/api/"));
                                    fullImageUrl = baseUrl + imageSource;
                                }
                                
                                Log.d("FileFragment", "从网络加载图片: " + fullImageUrl);
                                
                                // 同步下载图片
                                Request request = new Request.Builder().url(fullImageUrl).build();
                                Log.d("FileFragment", "发送图片请求...");
                                
                                // A synchronous call that blocks the calling thread until the
                                // response headers arrive.
                                try (Response response = fragment.httpClient.newCall(request).execute()) {
                                Log.d("FileFragment", "图片请求响应: code=" + response.code() + ", message=" + response.message());
                                
                                if (response.isSuccessful() && response.body() != null) {
                                    Log.d("FileFragment", "图片请求成功，开始解析图片...");
                                
                                    // 从响应流解码图片
                                    java.io.InputStream inputStream = response.body().byteStream();
                                    // decodeStream reads the whole body and returns null when the
                                    // bytes are not a decodable image.
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                    
                                    Log.d("FileFragment", "网络图片解析成功，大小: " + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
                                    
                                    // 保存到缓存
                                    if (fragment.imageCache != null && bitmap != null) {
                                        // Only decoded bitmaps are cached, so a failed fetch is
                                        // retried the next time instead of being remembered.
                                        fragment.imageCache.putBitmap(imageSource, bitmap);
                                        Log.d("FileFragment", "图片已保存到缓存: " + imageSource);
                                    }
                                } else {
                                    // A failed status leaves bitmap null, which ends in the code
                                    // 14 report below.
                                    Log.e("FileFragment", "图片请求失败: code=" + response.code() + ", message=" + response.message());
                                }
                                }
                            } else {
                                Log.e("FileFragment", "WiFi操作API为空，无法查看网络图片");
                                return;
                            }
                        }
                    }
                }
                
                // A decoded bitmap from any of the sources is handed, together with the item, to
                // GallerySaveTask on the UI thread.
                if (bitmap != null) {
                    // 回到主线程显示图片
                    fragment.getActivity().runOnUiThread(new GallerySaveTask(fragment, bitmap, fileItem));
                } else {
                    Log.e("FileFragment", "图片解析失败，Bitmap为空");
                    fragment.getActivity().runOnUiThread(new TaskRunnable(fragment, 14));
                }
                    
                    } catch (IOException e) {
                Log.e("FileFragment", "查看图片失败: " + e.getMessage());
                fragment.getActivity().runOnUiThread(new ServiceTask(fragment, 16, e));
                    } catch (Exception e) {
                Log.e("FileFragment", "查看图片发生未知错误: " + e.getMessage(), e);
                fragment.getActivity().runOnUiThread(new TaskRunnable(fragment, 15));
            }
        return;
        }
        case 2: {
            // 在线程池中下载视频到本地
            FileFragment fragment = this.fragment;
            // Passes the same item and URL to a new mode 3 task on the fragment's executor, so
            // this mode returns at once and can be posted from the UI thread.
            fragment.executor.execute(new FileActionTask(fragment, this.fileItem, this.url, 3));
        return;
        }
        case 3: {
            // 下载视频到本地
            FileItem fileItem = this.fileItem;
            String url = this.url;
            FileFragment fragment = this.fragment;
            try {
                // 创建应用私有目录来保存视频文件
                File appDir = new File(fragment.getContext().getFilesDir(), "videos");
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                
                // Same directory and name checks as mode 0, but here the local File is passed on,
                // so the UI side can play it.
                File localFile = resolveInside(appDir, fileItem.name);
                
                // 如果文件已存在，直接使用本地文件
                if (localFile.exists()) {
                    Log.d("FileFragment", "视频文件已存在: " + localFile.getAbsolutePath());
                    // FilePathTask gets flag 0 when the file was already present and flag 1 after
                    // a fresh download; both carry the same localFile.
                    fragment.getActivity().runOnUiThread(new FilePathTask(fragment, fileItem, localFile, 0));
                } else {
                    // 下载视频文件到本地
                    Log.d("FileFragment", "开始下载视频: " + url + " 到 " + localFile.getAbsolutePath());
                    
                    Request request = new Request.Builder().url(url).build();
                    try (Response response = fragment.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            try (InputStream inputStream = response.body().byteStream();
                                 OutputStream outputStream = new FileOutputStream(localFile)) {
                                
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                long totalBytes = 0;
                                
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                    totalBytes += bytesRead;
                                }
                                
                                Log.d("FileFragment", "视频下载完成: " + localFile.getAbsolutePath() + " (" + totalBytes + " bytes)");
                                
                                // Reported only after the output stream has been fully written;
                                // the try-with-resources closes both streams once this runnable is
                                // posted.
                                fragment.getActivity().runOnUiThread(new FilePathTask(fragment, fileItem, localFile, 1));
                            } catch (IOException e) {
                                localFile.delete();
                                throw e;
                            }
                        } else {
                            throw new IOException("下载失败: " + response.code() + " " + response.message());
                        }
                    }
                }
                
            } catch (Exception e) {
                // Any failure, including a rejected file name, falls back to streaming: a mode 6
                // task posted to the UI thread takes the default branch and plays straight from
                // url.
                Log.e("FileFragment", "下载视频失败: " + e.getMessage());
                // 下载失败时改用URL直接播放
                fragment.getActivity().runOnUiThread(new FileActionTask(fragment, fileItem, url, 6));
            }
        return;
        }
        case 4:
            // 保存视频到手机相册
            saveVideoToMediaStore();
        return;
        case 5:
            // Here url must hold a local file path, not a network address.
            copyLocalVideoToGallery();
        return;
        default: {
            // Runs on whichever thread called run; when mode 3 posts this as its fallback, that is
            // the UI thread.
            FileFragment fragment = this.fragment;
            String videoUrl = this.url;
            Log.i("FileFragment", "使用URL播放视频: " + videoUrl);
            FileItem fileItem = this.fileItem;
                    
                    // 检查是否有其他媒体正在播放，如果有则停止
            if (fragment.audioPlayer != null && fragment.audioPlayer.mediaPlaying) {
                // 停止音频播放
                fragment.audioPlayer.pause();
                // Audio is stopped first so that it doesn't play over the video; a player that
                // exists but isn't playing is left alone.
                Log.i("FileFragment", "打开其他媒体，已停止音频播放");
            }
            // Called before the playback runnable is posted, so the fragment's preparation is
            // always done before MultiActionRunnable runs.
            fragment.prepareForMediaPlayback();
            // When run is already on the UI thread, runOnUiThread executes the runnable right away
            // instead of queueing it.
            fragment.getActivity().runOnUiThread(new MultiActionRunnable(fragment, true, fileItem, videoUrl, null));
        return;
        }
        }
    }

    // 在指定目录下解析文件名，结果必须位于该目录内
    private static File resolveInside(File dir, String name) throws IOException {
        // getCanonicalPath resolves "." and ".." segments and symlinks, and it can itself throw
        // IOException. Adding the separator stops a sibling such as "videos2/a.mp4" from passing a
        // plain prefix test against "videos". For example, "a.mp4" passes, while "../a.mp4" and
        // "." are both rejected, the latter because it resolves to the directory itself.
        File file = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("无效的文件名: " + name);
        }
        return file;
    }

    // 保存视频到系统相册
    private void saveVideoToMediaStore() {
        // The streams are declared outside the try so that finally can close them on every path,
        // including failures after only one of them was opened.
        FileItem fileItem = this.fileItem;
        String url = this.url;
        FileFragment fragment = this.fragment;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        
        try {
            ContentResolver resolver = fragment.getActivity().getContentResolver();
            ContentValues contentValues = new ContentValues();
            
            // 确定扩展名
            String extension = ".mp4";
            // Takes the text from the last dot onward; for example, "clip.v2.MOV" gives ".MOV",
            // which matches video/quicktime because the comparison ignores case. A name with no
            // dot keeps ".mp4", and an extension not listed, such as ".ts", keeps the video/mp4
            // type.
            if (fileItem.name.contains(".")) {
                extension = fileItem.name.substring(fileItem.name.lastIndexOf("."));
            }
            
            String mimeType = "video/mp4";
            // The display name drops the original file name and uses the current millisecond, so
            // each save gets a new name such as "LED_<millis>.mp4".
            String displayName = "LED_" + System.currentTimeMillis() + extension;
            
            // 根据扩展名确定MIME类型
            if (extension.equalsIgnoreCase(".avi")) {
                mimeType = "video/x-msvideo";
            } else if (extension.equalsIgnoreCase(".mov")) {
                mimeType = "video/quicktime";
            } else if (extension.equalsIgnoreCase(".mkv")) {
                mimeType = "video/x-matroska";
            } else if (extension.equalsIgnoreCase(".wmv")) {
                mimeType = "video/x-ms-wmv";
            } else if (extension.equalsIgnoreCase(".flv")) {
                mimeType = "video/x-flv";
            }
            
            // 设置视频信息
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            contentValues.put(MediaStore.Video.Media.DESCRIPTION, "视频拍摄自LED设备");
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            // The MediaStore date columns hold seconds, hence the division of the millisecond
            // clock by 1000.
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            
            // 对于Android 10及以上版本，使用不同的存储策略
            Uri videoUri;
            // From Android 10 the entry is placed under Movies/LED_Videos through RELATIVE_PATH
            // and marked pending, so other apps don't see it until the copy finishes. Older
            // versions instead need the directory created here and the absolute path stored in
            // DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上版本，使用RELATIVE_PATH
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/LED_Videos");
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
            } else {
                // 对于Android 10以下版本，使用传统方式
                File moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LED_Videos");
                if (!moviesDir.exists()) {
                    moviesDir.mkdirs();
                }
                File videoFile = new File(moviesDir, displayName);
                contentValues.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
            }
            
            // insert returns null when the row can't be created; that case becomes the IOException
            // thrown in the outer else.
            videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            
            if (videoUri != null) {
                // 下载视频文件并保存到系统相册
                outputStream = resolver.openOutputStream(videoUri);
                if (outputStream != null) {
                    // 直接从网络URL下载视频
                    Log.d("FileFragment", "开始下载视频到相册: " + url);
                    
                    Request request = new Request.Builder().url(url).build();
                    // The response is closed by try-with-resources, and inputStream, which comes
                    // from its body, is also closed again in finally.
                    try (Response response = fragment.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            inputStream = response.body().byteStream();
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            long totalBytes = 0;
                            
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                                totalBytes += bytesRead;
                            }
                            
                            // Flushed before the pending flag is cleared, so the entry only
                            // becomes visible after the bytes have been written.
                            outputStream.flush();
                            Log.d("FileFragment", "视频下载完成: " + totalBytes + " bytes");
                        } else {
                            throw new IOException("下载失败: " + response.code() + " " + response.message());
                        }
                    } catch (IOException e) {
                        resolver.delete(videoUri, null, null);
                        throw e;
                    }
                    
                    // 对于Android 10及以上版本，标记为完成
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Clearing the values first makes the update change only IS_PENDING and
                        // leave the name, type and path set at insert untouched.
                        contentValues.clear();
                        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                        resolver.update(videoUri, contentValues, null, null);
                    }
                    
                    // 通知媒体库更新
                    MediaScannerConnection.scanFile(fragment.getActivity(), 
                        new String[]{videoUri.toString()}, 
                        new String[]{mimeType}, 
                        new MediaScanListener(fragment, 1));
                    
                    // The MediaScanListener tagged 1 reports the scan result separately from the
                    // FileFeedbackRunnable with code 3 posted next, which carries the generated
                    // display name.
                    Log.d("FileFragment", "视频保存成功: " + videoUri.toString());
                    
                    // 回到主线程反馈结果
                    fragment.getActivity().runOnUiThread(new FileFeedbackRunnable(fragment, displayName, 3));
                } else {
                    // A null output stream means the new row can't be written; the exception sends
                    // it to the shared error report.
                    throw new IOException("无法打开输出流");
                }
            } else {
                throw new IOException("无法创建视频URI");
            }
            
        } catch (Exception e) {
            // Every failure in this save is reported with SaveErrorRunnable code 3, which tells it
            // apart from the code 2 used by the local copy; once the fragment is detached there is
            // no activity to report on, so it is only logged.
            Log.e("FileFragment", "保存视频发生错误: " + e.getMessage(), e);
            android.app.Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new SaveErrorRunnable(fragment, e, 3));
            }
        } finally {
            // 关闭输入输出流
            try {
                // The input stream is closed before the output stream; an error from either is
                // only logged and doesn't change the result already reported.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Errors while closing are logged through f_2.s with this prefix and tag; the UI
                // is not told about them.
                f_2.s(e, new StringBuilder("关闭流失败: "), "FileFragment");
            }
        }
    }
    
    // 复制本地视频到系统相册
    private void copyLocalVideoToGallery() {
        // Follows the same MediaStore steps as saveVideoToMediaStore, but reads from a file on the
        // device instead of the network.
        FileItem fileItem = this.fileItem;
        // url is read as a filesystem path here, as the value that mode 3's FilePathTask flow
        // deals in.
        String localVideoPath = this.url;
        FileFragment fragment = this.fragment;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        
        try {
            ContentResolver resolver = fragment.getActivity().getContentResolver();
            ContentValues contentValues = new ContentValues();
            
            // 确定扩展名
            String extension = ".mp4";
            // Extension and MIME rules match the network save: the text after the last dot in the
            // item's name, with video/mp4 as the default.
            if (fileItem.name.contains(".")) {
                extension = fileItem.name.substring(fileItem.name.lastIndexOf("."));
            }
            
            String mimeType = "video/mp4";
            // Again a name based on the current time, so the gallery copy never keeps the local
            // file's own name.
            String displayName = "LED_" + System.currentTimeMillis() + extension;
            
            // 根据扩展名确定MIME类型
            if (extension.equalsIgnoreCase(".avi")) {
                mimeType = "video/x-msvideo";
            } else if (extension.equalsIgnoreCase(".mov")) {
                mimeType = "video/quicktime";
            } else if (extension.equalsIgnoreCase(".mkv")) {
                mimeType = "video/x-matroska";
            } else if (extension.equalsIgnoreCase(".wmv")) {
                mimeType = "video/x-ms-wmv";
            } else if (extension.equalsIgnoreCase(".flv")) {
                mimeType = "video/x-flv";
            }
            
            // 设置视频信息
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            contentValues.put(MediaStore.Video.Media.DESCRIPTION, "视频拍摄自LED设备");
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            
            // 对于Android 10及以上版本，使用不同的存储策略
            Uri videoUri;
            // On Android 10 and later the row is pending until the copy ends; below that, DATA
            // points at a file in the public Movies/LED_Videos directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上版本，使用RELATIVE_PATH
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/LED_Videos");
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
            } else {
                // 对于Android 10以下版本，使用传统方式
                File moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LED_Videos");
                if (!moviesDir.exists()) {
                    moviesDir.mkdirs();
                }
                File videoFile = new File(moviesDir, displayName);
                contentValues.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
            }
            
            // A null Uri means the insert failed and leads to the "can't create" IOException at
            // the end.
            videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            
            if (videoUri != null) {
                // 复制本地视频文件到系统相册
                outputStream = resolver.openOutputStream(videoUri);
                if (outputStream != null) {
                    File localFile = new File(localVideoPath);
                    // The output stream is opened before the source is checked, so a missing
                    // source file still leaves the inserted row, and it is reported with code 2.
                    if (localFile.exists()) {
                        // Fully qualified because java.io.FileInputStream is not among the
                        // imports; it is closed in finally.
                        inputStream = new java.io.FileInputStream(localFile);
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        long totalBytes = 0;
                        
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                        }
                        
                        // Flushed before the pending flag is cleared, as in the network save.
                        outputStream.flush();
                        Log.d("FileFragment", "本地视频复制完成: " + totalBytes + " bytes");
                        
                        // 对于Android 10及以上版本，标记为完成
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Only IS_PENDING is sent in this update; the other columns keep their
                            // values from the insert.
                            contentValues.clear();
                            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                            resolver.update(videoUri, contentValues, null, null);
                        }
                        
                        // 通知媒体库更新
                        MediaScannerConnection.scanFile(fragment.getActivity(), 
                            new String[]{videoUri.toString()}, 
                            new String[]{mimeType}, 
                            new MediaScanListener(fragment, 2));
                        
                        // The scan listener is tagged 2 and the feedback runnable uses code 2,
                        // matching this copy path.
                        Log.d("FileFragment", "视频保存成功: " + videoUri.toString());
                        
                        // 回到主线程反馈结果
                        fragment.getActivity().runOnUiThread(new FileFeedbackRunnable(fragment, displayName, 2));
                    } else {
                        // A missing source file counts as a save failure and gets the same error
                        // report as an I/O error.
                        throw new IOException("本地视频文件不存在: " + localVideoPath);
                    }
                } else {
                    throw new IOException("无法打开输出流");
                }
            } else {
                throw new IOException("无法创建视频URI");
            }
            
        } catch (Exception e) {
            // Any exception, including a failed insert or open, ends here and is reported with
            // SaveErrorRunnable code 2, or only logged once the fragment is detached.
            Log.e("FileFragment", "保存视频发生错误: " + e.getMessage(), e);
            android.app.Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new SaveErrorRunnable(fragment, e, 2));
            }
        } finally {
            // 关闭输入输出流
            try {
                // Either stream may be null when an earlier step failed, hence the null checks
                // before closing.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Close failures are only logged, as in the network save.
                f_2.s(e, new StringBuilder("关闭流失败: "), "FileFragment");
            }
        }
    }
}
