/*
 * Shared HTTP helpers: two OkHttp clients built once in the static block, a main-looper Handler, a
 * JSON media type, and parsers for error bodies, music tasks and relative URLs. longReadClient
 * comes from client via newBuilder. It keeps the 15 s connect and 20 s write timeouts but reads
 * for up to 120 s instead of 60.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import com.pelverex.ai.util.RemoteAiConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public abstract class NetworkUtils {

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    public static final OkHttpClient client;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final OkHttpClient longReadClient;

    public static String parseErrorMessage(int statusCode, String rawBody) {
        try {
            // A non-empty "detail" in a JSON body wins; bad JSON is ignored. Otherwise 503 gets
            // its own message and every other code a generic one, for example 404 with "{}" gives
            // "请求失败（404）".
            if (rawBody != null && !rawBody.isEmpty()) {
                JSONObject obj = new JSONObject(rawBody);
                String detail = obj.optString("detail", "");
                if (detail != null && !detail.isEmpty()) return detail;
            }
        } catch (Exception ignored) {}
        if (statusCode == 503) return "我的音乐创作暂未开放";
        return "请求失败（" + statusCode + "）";
    }

    public static MusicTask parseMusicTask(JSONObject json) {
        // Every string field ends up non-null, since optString also defaults to ""; missing
        // task_id and duration become 0.
        MusicTask task = new MusicTask();
        task.status = "";
        task.stage = "";
        task.audioUrl = "";
        task.lyrics = "";
        task.error = "";
        task.errorCode = "";
        task.errorDetail = "";
        task.taskId = json.optLong("task_id", 0);
        task.status = json.optString("status", "");
        task.stage = json.optString("stage", "");
        task.duration = json.optInt("duration", 0);
        task.audioUrl = json.optString("audio_url", "");
        task.lyrics = json.optString("lyrics", "");
        task.error = json.optString("error", "");
        task.errorCode = json.optString("error_code", "");
        task.errorDetail = json.optString("error_detail", "");
        return task;
    }

    public static String resolveUrl(String url) {
        if (url == null) return "";
        // Relative paths are joined to the Spring2 base URL, with a slash added only when missing:
        // "a/b" and "/a/b" both become base + "/a/b". Null gives "".
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return RemoteAiConfig.getSpring2BaseUrl() + (url.startsWith("/") ? url : "/" + url);
        }
        return url;
    }

    public static void postResult(ResultCallback callback, String json) {
        // CallbackDispatcher with kind 22 hands the JSON to the callback on the main thread.
        mainHandler.post(new CallbackDispatcher(callback, 22, json));
    }

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient okHttpClient = builder.connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        client = okHttpClient;
        // newBuilder shares the connection pool and dispatcher with client and only changes the
        // read timeout.
        longReadClient = client.newBuilder()
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }
}
