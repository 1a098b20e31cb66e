/*
 * Downloads a mind-map image for BleAudioFragment. It decodes the response body into a bitmap,
 * writes it as a PNG to a file the fragment creates, and hands the result to the main thread.
 * OkHttp delivers these callbacks off the UI thread, so every outcome is posted to mainHandler as
 * a task object. Each task carries a code: 11 for a network failure, 12 for an HTTP error, 2 for
 * an empty body, 3 for undecodable data, and 27 for success.
 */
package app.audio.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.service.ServiceTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 图片下载完成回调
 */
public final class BitmapDownloadCallback implements Callback {
    public final BleAudioFragment fragment;
    public final String fileName;
    public final ImageView imageView;
    public final TextView statusView;

    /**
     * The dialog argument is not stored. Both constructors produce the same four fields.
     */
    public BitmapDownloadCallback(BleAudioFragment fragment, String fileName, ImageView imageView, TextView statusView, AlertDialog dialog) {
        this.fragment = fragment;
        this.fileName = fileName;
        this.imageView = imageView;
        this.statusView = statusView;
    }

    public BitmapDownloadCallback(BleAudioFragment fragment, TextView statusView, String fileName, ImageView imageView) {
        this.fragment = fragment;
        this.statusView = statusView;
        this.fileName = fileName;
        this.imageView = imageView;
    }

    @Override

    public void onFailure(Call call, IOException e) {
        f_2.s(e, new StringBuilder("下载思维导图图片失败: "), "BLEAudioFragment");
        // Code 11 passes the IOException to the main-thread task along with the status view.
        fragment.mainHandler.post(new ServiceTask(statusView, 11, e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        boolean success = response.isSuccessful();
        final TextView statusView = this.statusView;
        final BleAudioFragment fragment = this.fragment;
        // A non-successful status posts code 12 with the whole response and returns before the
        // body is read.
        if (!success) {
            fragment.mainHandler.post(new ServiceTask(statusView, 12, response));
            return;
        }
        Runnable r;
        if (response.body() == null) {
            r = new ErrorTextRunnable(statusView, 2);
        } else {
            InputStream inputStream = response.body().byteStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The stream is closed right after decoding. The bitmap stays in memory for the file
            // write and the UI task.
            inputStream.close();
            if (bitmap != null) {
                File imageFile = fragment.createShareImageFile(fileName);
                // try-with-resources closes the file even if compress throws. A write error leaves
                // onResponse as an IOException, and nothing is posted.
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                // Success returns early, so the code 3 fallback below only runs when decodeStream
                // returned null.
                fragment.mainHandler.post(new MultiTaskRunnable(this, imageView, bitmap, statusView, 27));
                return;
            }
            r = new ErrorTextRunnable(statusView, 3);
        }
        fragment.mainHandler.post(r);
    }
}
