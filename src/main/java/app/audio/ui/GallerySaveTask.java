/*
 * Shows an image preview dialog or saves an image into the shared MediaStore image collection,
 * depending on which constructor built the task. The save path first creates a MediaStore row and
 * opens its output stream. It then fills the stream from the first source that works: a local file
 * copied byte for byte, a downloaded image passed through the fragment's addWatermark and encoded
 * as JPEG, or the bitmap given to the constructor, also watermarked. Afterwards it publishes the
 * row on API 29+, asks the media scanner to index it, and reports success or failure to the
 * fragment on the UI thread.
 */
package app.audio.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.ActionClickListener3;
import com.pelverex.ai.R;
import com.pelverex.ai.fragment.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

public final class GallerySaveTask implements Runnable {
    /**
     * Neither constructor takes an int; the order of the bitmap and fileItem arguments alone sets
     * this value, and run() sends any value other than 0 down the save branch.
     */
    public final int mode; // 0 = show an enlarged preview, 1 = write to the gallery
    public final FileFragment fragment;
    public final Bitmap bitmap;
    public final FileItem fileItem;

    /**
     * Argument order (fragment, bitmap, item) selects the preview mode, 0.
     */
    public GallerySaveTask(FileFragment fileFragment, Bitmap bitmap, FileItem fileItem) {
        this.mode = 0;
        this.fragment = fileFragment;
        this.bitmap = bitmap;
        this.fileItem = fileItem;
    }

    /**
     * Argument order (fragment, item, bitmap) selects the save mode, 1, whose branch performs
     * blocking file and OkHttp I/O and posts its results with runOnUiThread.
     */
    public GallerySaveTask(FileFragment fileFragment, FileItem fileItem, Bitmap bitmap) {
        this.mode = 1;
        this.fragment = fileFragment;
        this.fileItem = fileItem;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                FileFragment fileFragment = this.fragment;
                // The layout is inflated with a null parent, so its root layout params are
                // dropped; the dialog window is sized explicitly below instead.
                View inflate2 = LayoutInflater.from(fileFragment.getContext()).inflate(R.layout.image_preview_layout, (ViewGroup)null);
                ImageView imageViewPreview = (ImageView)inflate2.findViewById(R.id.iv_preview);
                imageViewPreview.setImageBitmap(this.bitmap);
                androidx.appcompat.app.AlertDialog.Builder item = new androidx.appcompat.app.AlertDialog.Builder(fileFragment.getContext()).setView(inflate2);
                item.setCancelable(true);
                final androidx.appcompat.app.AlertDialog create = item.create();
                // setLayout(-1, -1) is MATCH_PARENT in both directions, making the preview fill
                // the screen, and a transparent ColorDrawable removes the dialog frame;
                // requestFeature(1) is FEATURE_NO_TITLE and must come before show().
                if (create.getWindow() != null) {
                    create.getWindow().setLayout(-1, -1);
                    create.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    create.getWindow().requestFeature(1);
                }
                ((Button)inflate2.findViewById(R.id.btn_download)).setOnClickListener((View.OnClickListener)new ActionClickListener3(20, fileFragment, this.fileItem, this.bitmap));
                imageViewPreview.setOnTouchListener((View.OnTouchListener)new DelayedTouchListener(create));
                create.show();
            }
            break;
            default: {
                FileItem item2 = this.fileItem;
                FileFragment fileFragment2 = this.fragment;
                OutputStream outputStream = null;
                try {
                    // A null activity, null name or any other runtime failure in this block is
                    // caught by the outer catch and reported through SaveErrorRunnable; once the
                    // fragment is detached there is no activity to report on, so it is only logged.
                    ContentResolver contentResolver = fileFragment2.getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    String fileName = item2.name;
                    String fileUrl = item2.url;
                    // The suffix runs from the last dot and keeps the dot, so "clip.final.png"
                    // gives ".png"; a name with no dot gets ".jpg". The display name is then
                    // "LED_" plus the current milliseconds plus that suffix.
                    String suffix = ".jpg";
                    if (fileName.contains(".")) {
                        int pos = fileName.lastIndexOf(".");
                        suffix = fileName.substring(pos);
                    }
                    String previewFileName = "LED_" + System.currentTimeMillis() + suffix;
                    contentValues.put("_display_name", previewFileName);
                    contentValues.put("description", "图片拍摄自LED设备");
                    contentValues.put("mime_type", "image/jpeg");
                    // MediaStore date columns hold seconds, hence the division of the millisecond
                    // clock by 1000.
                    contentValues.put("date_added", System.currentTimeMillis() / 1000);
                    contentValues.put("date_modified", System.currentTimeMillis() / 1000);
                    // On API 29+ relative_path places the image under Pictures/LED_Photos and
                    // is_pending=1 keeps the row hidden until it is cleared after writing. Older
                    // releases take an absolute path in _data, so the directory is created first;
                    // the mkdirs result is not checked.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/LED_Photos");
                        contentValues.put("is_pending", 1);
                    } else {
                        File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LED_Photos");
                        if (!picturesDir.exists()) {
                            picturesDir.mkdirs();
                        }
                        contentValues.put("_data", new File(picturesDir, previewFileName).getAbsolutePath());
                    }
                    // insert reserves the row and returns its content Uri. A null Uri or a null
                    // stream is turned into an IOException, so both end in the outer catch, and
                    // finally closes whatever was opened.
                    Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    if (uri == null) {
                        throw new IOException("无法创建图片URI");
                    }
                    outputStream = contentResolver.openOutputStream(uri);
                    if (outputStream == null) {
                        throw new IOException("无法打开输出流");
                    }
                    Log.d("FileFragment", "saveImageToGallery 开始，fileItem: name=" + item2.name + ", url=" + fileUrl + ", size=" + item2.size);

                    // Try the local copy first, then a download, then the bitmap passed in
                    boolean saved = false;
                    File localFile = fileFragment2.findLocalFile(item2);
                    if ((localFile == null || !localFile.exists() || localFile.length() <= 0) && fileUrl != null && (fileUrl.startsWith("/data/user/") || fileUrl.startsWith("file://"))) {
                        String localPath = fileUrl;
                        if (fileUrl.startsWith("file://")) {
                            localPath = fileUrl.substring(7);
                        }
                        localFile = new File(localPath);
                    }
                    if (localFile != null && localFile.exists() && localFile.length() > 0) {
                        // The bytes are streamed unchanged in 8 KB chunks with no watermark or
                        // re-encoding. A failure is only logged and leaves saved false, so the
                        // later sources are still tried.
                        try (InputStream inputStream = new FileInputStream(localFile)) {
                            byte[] buffer = new byte[8192];
                            int length;
                            while ((length = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                            saved = true;
                            Log.d("FileFragment", "本地文件（已含水印）直拷保存至系统相册");
                        } catch (Exception e) {
                            Log.w("FileFragment", "本地拷贝失败，将尝试其他方式", e);
                        }
                    }

                    if (!saved && fileUrl != null) {
                        String downloadUrl = null;
                        if (fileUrl.startsWith("/")) {
                            // local paths are not downloaded
                        } else if (fileUrl.startsWith("file://")) {
                        } else if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
                            downloadUrl = fileUrl;
                        } else if (fragment.apiUrl != null && !fragment.apiUrl.isEmpty()) {
                            int apiStart = fragment.apiUrl.indexOf("/api/");
                            String baseUrl = fragment.apiUrl.substring(0, apiStart);
                            downloadUrl = baseUrl + fileUrl;
                        }

                        if (downloadUrl != null) {
                            Request request = new Request.Builder().url(downloadUrl).build();
                            // try-with-resources closes the Response. Undecodable data gives a
                            // null bitmap, which leaves saved false. addWatermark may return its
                            // input, so the watermark bitmap is recycled only when it is a
                            // separate object.
                            try (Response response = fragment.httpClient.newCall(request).execute()) {
                                if (response.isSuccessful() && response.body() != null) {
                                    byte[] imageData = response.body().bytes();
                                    Bitmap rawBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                    if (rawBitmap != null) {
                                        Bitmap watermark = fragment.addWatermark(rawBitmap);
                                        watermark.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                                        if (watermark != rawBitmap) {
                                            watermark.recycle();
                                        }
                                        rawBitmap.recycle();
                                        saved = true;
                                        Log.d("FileFragment", "网络图片加水印后保存至系统相册");
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("FileFragment", "网络下载加水印失败", e);
                            }
                        }
                    }

                    // Third source: the constructor's bitmap, watermarked the same way. Here a
                    // failed compress throws instead of falling through, and a null bitmap means
                    // no source produced data. The caller's bitmap is never recycled, only a
                    // distinct watermark copy.
                    if (!saved) {
                        Bitmap bitmap = this.bitmap;
                        if (bitmap != null) {
                            Bitmap watermark = fragment.addWatermark(bitmap);
                            boolean compressed = watermark.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                            if (watermark != bitmap) {
                                watermark.recycle();
                            }
                            if (!compressed) {
                                throw new IOException("水印图片压缩保存失败");
                            }
                            Log.d("FileFragment", "传入bitmap加水印后保存至系统相册");
                        } else {
                            throw new IOException("无法获取图片数据");
                        }
                    }

                    Log.d("FileFragment", "图片已保存至系统相册");
                    // The stream is flushed before is_pending is cleared, so the row becomes
                    // visible to other apps only with its data written.
                    outputStream.flush();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.clear();
                        contentValues.put("is_pending", 0);
                        contentResolver.update(uri, contentValues, null, null);
                    }

                    // When the fragment can map the Uri to a file path, the scanner indexes that
                    // path and MediaScanListener mode 0 handles completion. Otherwise a scan
                    // broadcast is sent for the content Uri, and TaskRunnable mode 3 is posted to
                    // the main looper after 1000 ms.
                    String filePath = fileFragment2.getPathFromUri(uri);
                    if (filePath != null && !filePath.isEmpty()) {
                        MediaScannerConnection.scanFile(fileFragment2.getActivity(), new String[]{filePath}, new String[]{"image/jpeg"}, (MediaScannerConnection.OnScanCompletedListener)new MediaScanListener(fileFragment2, 0));
                    } else {
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                        fileFragment2.getActivity().sendBroadcast(intent);
                        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(fileFragment2, 3), 1000L);
                    }

                    Log.d("FileFragment", "图片保存成功: " + uri.toString());
                    String finalName = previewFileName;
                    // Success feedback receives the generated display name, not the item's
                    // original name.
                    fileFragment2.getActivity().runOnUiThread(new FileFeedbackRunnable(fileFragment2, finalName, 0));
                } catch (Exception e2) {
                    Log.e("FileFragment", "保存图片发生错误: " + e2.getMessage(), e2);
                    android.app.Activity activity = fileFragment2.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new SaveErrorRunnable(fileFragment2, e2, 0));
                    }
                } finally {
                    // The stream is closed on success and on failure; a failure to close is only
                    // logged.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e3) {
                            f_2.s(e3, new StringBuilder("关闭输出流失败: "), "FileFragment");
                        }
                    }
                }
                break;
            }
        }
    }
}
