/*
 * Plain holder grouping an OkHttp client, a Handler and a URL.
 */
package com.pelverex.ai.service;

import android.os.Handler;

import okhttp3.OkHttpClient;

public final class WebSocketHolder {
    public OkHttpClient httpClient;
    public Handler handler;
    public String url;
}
