/*
 * Submits the URL of an already uploaded audio file to the transcription service as a JSON body
 * {"fileUrl": ...} carrying the device token header. The request runs asynchronously on an OkHttp
 * client with a 30 s connect and 60 s read timeout. A network failure or a non-2xx status goes
 * through postCallback, and a 2xx reply goes through DeferredCall, both posted to the main thread.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.util.RemoteAiConfig;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 转写任务提交：把已上传音频的地址提交给转写服务；开始时 onMessage(地址)，成功时 onStatus(响应体，
 * 其中 data.taskId 为任务 ID)，失败时 onError(原因)。
 */
public class TranscribeSubmitter {
    private static final String TAG = "TranscribeSubmitter";

    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /** 回调统一切回主线程 */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /** 在主线程把失败原因交给回调的 onError */
    public void postCallback(StatusCallback callback, String message) {
        mainHandler.post(new DeferredCall(callback, "", message));
    }

    public void submit(StatusCallback callback, String fileUrl) {
        String url = RemoteAiConfig.getSpring2BaseUrl() + "/api/task/submit";
        // OkHttp rejects a null header value, so a missing token is sent as an empty header
        // instead.
        String token = App.getInstance().getDeviceToken();
        JSONObject json = new JSONObject();
        try {
            json.put("fileUrl", fileUrl);
        } catch (Exception e) {
            // This early failure reaches onError on the caller's thread, not the main thread, and
            // no request is sent.
            callback.onError(e.getMessage());
            return;
        }
        Request request = new Request.Builder().url(url)
                .header("X-Device-Token", token != null ? token : "")
                .post(RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8")))
                .build();
        // Called on the caller's thread before the call is queued, so it fires even when the
        // submit later fails.
        callback.onMessage(fileUrl);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "提交转写任务失败: " + e.getMessage());
                postCallback(callback, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                Log.i(TAG, "提交转写任务响应: " + response.code() + " " + body);
                if (response.isSuccessful()) {
                    mainHandler.post(new DeferredCall(callback, body, response.code()));
                } else {
                    // The error body is only logged; the callback gets just the code, such as
                    // "状态码: 500".
                    postCallback(callback, "状态码: " + response.code());
                }
            }
        });
    }
}
