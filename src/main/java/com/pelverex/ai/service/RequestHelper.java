/*
 * Static helpers for HTTP requests. Callbacks are posted to a main-looper handler so they run on
 * the UI thread. getJson queues an asynchronous GET on the shared relay client.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.Request;

public abstract class RequestHelper {
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void postSuccess(ResultCallback5 callback, Object data) {
        MAIN_HANDLER.post(new CallbackDispatcher(callback, 20, data));
    }

    public static void postError(ResultCallback5 callback, String error) {
        MAIN_HANDLER.post(new CallbackDispatcher(callback, 19, error));
    }

    public static void getJson(String url, JsonCallback jsonCallback, ResultCallback5 callback) {
        Request request = new Request.Builder().url(url).get().build();
        // enqueue returns at once, and the response arrives on an OkHttp background thread through
        // WorkerHolder.
        RelayHttp.getClient().newCall(request).enqueue(new WorkerHolder(request, callback, jsonCallback, 4, false));
    }
}
