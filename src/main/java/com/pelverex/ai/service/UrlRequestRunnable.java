/*
 * Performs one step for a BitmapDownloadCallback. Action 0 starts an asynchronous download of url
 * through the fragment uploader's HTTP client. Any other value posts a ServiceTask carrying the
 * url and status view to the fragment's main handler.
 */
package com.pelverex.ai.service;

import android.widget.TextView;

import app.audio.ui.BitmapDownloadCallback;
import app.audio.ui.BleAudioFragment;
import app.audio.ui.ErrorTextRunnable;

import okhttp3.Request;

// Class for handling image loading
public final class UrlRequestRunnable implements Runnable {

    public final int action;
    public final BitmapDownloadCallback task;
    public final String url;

    public UrlRequestRunnable(BitmapDownloadCallback task, String url, int action) {
        this.action = action;
        this.task = task;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                BitmapDownloadCallback cb = task;
                BleAudioFragment fragment = cb.fragment;
                FileUploader uploader = fragment.uploader;
                TextView statusView = cb.statusView;
                // Without an uploader or its client, an ErrorTextRunnable for the status view is
                // posted instead and no request is made.
                if (uploader == null || uploader.httpClient == null) {
                    fragment.mainHandler.post(new ErrorTextRunnable(statusView, 1));
                } else {
                    // The builder defaults to GET, and enqueue returns at once. A new
                    // BitmapDownloadCallback carrying the same fragment, status view, file name
                    // and image view receives the response.
                    Request request = new Request.Builder().url(url).build();
                    fragment.uploader.httpClient.newCall(request).enqueue(
                            new BitmapDownloadCallback(fragment, statusView, cb.fileName, cb.imageView));
                }
                break;
            default:
                BitmapDownloadCallback cb2 = task;
                cb2.fragment.mainHandler.post(new ServiceTask(cb2.statusView, 13, url));
                break;
        }
    }

}
