package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import com.pelverex.ai.CombinedResultCallback;

import okhttp3.OkHttpClient;

public class ShareApiClient {
    // Uploads and the HEAD check after them run on this client; results go back through mainHandler.
    public final OkHttpClient httpClient = new OkHttpClient();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // A failed share is reported on the main thread as a ShareSuccessNotifier of kind 0, which
    // toasts the reason and falls back to exporting the summary locally.
    public void notifyFailure(String message, CombinedResultCallback callback) {
        mainHandler.post(new ShareSuccessNotifier(callback, message, 0));
    }
}
