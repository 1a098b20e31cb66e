package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import com.pelverex.ai.CombinedResultCallback;

import java.security.SecureRandom;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class ShareApiClient {
    // Share pages: the JSON goes to UPLOAD_BASE_URL + "<id>.json", is read back from DATA_BASE_URL
    // and shown by the page at PAGE_BASE_URL + id.
    public static final String UPLOAD_BASE_URL = "http://www.service-host.example/jy/share/upload/";
    public static final String DATA_BASE_URL = "http://www.service-host.example/jy/share/data/";
    public static final String PAGE_BASE_URL = "http://www.service-host.example/jy/share/summary/?id=";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    // Page ids are 16 random bytes.
    public static final SecureRandom RANDOM = new SecureRandom();
    // Uploads and the HEAD check after them run on this client; results go back through mainHandler.
    public final OkHttpClient httpClient = new OkHttpClient();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // A failed share is reported on the main thread as a ShareSuccessNotifier of kind 0, which
    // toasts the reason and falls back to exporting the summary locally.
    public void notifyFailure(String message, CombinedResultCallback callback) {
        mainHandler.post(new ShareSuccessNotifier(callback, message, 0));
    }
}
