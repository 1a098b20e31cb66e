/*
 * Handles the two asynchronous OkHttp steps of publishing a share page: the upload response, then
 * a HEAD request on dataUrl. A mode-0 instance that gets a successful reply containing "succeed"
 * enqueues that HEAD request on the client's httpClient, with a mode-1 instance carrying the same
 * client, callback and URLs. Every failure ends in client.notifyFailure with a user-facing
 * message, and only a successful HEAD posts a CombinedResultTask with shareLink.
 */
package com.pelverex.ai.service;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.CombinedResultCallback;

/**
 * Mode 0 handles the share page upload response, mode 1 handles the HEAD request
 * that checks the uploaded data can be read back.
 */
public final class ShareUploadCallback implements Callback {

    public final ShareApiClient client;

    public final CombinedResultCallback callback;

    public final String dataUrl;

    public final String shareLink;

    /**
     * Any value other than 0 takes the default branches, so it behaves like 1.
     */
    public final int mode;

    /**
     * str becomes dataUrl, str2 becomes shareLink and i9 becomes mode.
     */
    public ShareUploadCallback(ShareApiClient shareApiClient, CombinedResultCallback callback, String str, String str2, int i9) {
        this.mode = i9;
        this.client = shareApiClient;
        this.callback = callback;
        this.dataUrl = str;
        this.shareLink = str2;
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException iOException) {
        switch (this.mode) {
            case 0:
                Log.e("SharePageService", "上传分享页失败: " + iOException.getMessage(), iOException);
                this.client.notifyFailure("网络异常，分享页上传失败", this.callback);
                break;
            default:
                Log.e("SharePageService", "回读分享数据失败: " + iOException.getMessage(), iOException);
                this.client.notifyFailure("分享数据已上传但无法访问", this.callback);
                break;
        }
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) {
        switch (this.mode) {
            case 0: {
                String responseText;
                try {
                    // The try-with-resources closes the response on every path, including the
                    // early return on a non-2xx status; the body is read once into responseText
                    // before that happens.
                    try (Response closing = response) {
                        responseText = response.body() == null ? "" : response.body().string();
                        if (!response.isSuccessful()) {
                            Log.e("SharePageService", "上传分享页 HTTP " + response.code() + ": " + responseText);
                            this.client.notifyFailure("分享页上传失败(HTTP " + response.code() + ")", this.callback);
                            return;
                        }
                    }
                } catch (Exception e9) {
                    // Any exception from reading the body or checking the status, such as an
                    // IOException from string(), is reported as a generic upload failure.
                    f_2.u(e9, new StringBuilder("读取上传响应失败: "), "SharePageService", e9);
                    this.client.notifyFailure("分享页上传失败", this.callback);
                    return;
                }
                // A 2xx status alone is not enough: the body must contain "succeed" in any letter
                // case, so "SUCCEED" passes and an empty body fails.
                if (!responseText.toLowerCase(Locale.ROOT).contains("succeed")) {
                    Log.e("SharePageService", "上传分享页返回异常: " + responseText);
                    this.client.notifyFailure("分享页上传失败：" + responseText.trim(), this.callback);
                    return;
                }
                // Confirm the uploaded data is reachable before handing out the link.
                ShareApiClient shareApiClient = this.client;
                Request request = new Request.Builder().url(this.dataUrl).head().build();
                // The callback is not told anything yet; the result reaches it only from the
                // mode-1 instance.
                shareApiClient.httpClient.newCall(request).enqueue(new ShareUploadCallback(shareApiClient, this.callback, this.dataUrl, this.shareLink, 1));
                break;
            }
            default:
                try (Response closing = response) {
                    if (response.isSuccessful()) {
                        Log.i("SharePageService", "分享数据已确认可访问: " + this.dataUrl + "  → 分享链接: " + this.shareLink);
                        // The result is posted through client.mainHandler instead of running on
                        // the OkHttp callback thread.
                        this.client.mainHandler.post(new ShareSuccessNotifier(this.callback, this.shareLink, 1));
                    } else {
                        Log.e("SharePageService", "接口回了 succeed 但数据不可访问, HTTP " + response.code() + ": " + this.dataUrl);
                        this.client.notifyFailure("分享数据上传后无法访问(HTTP " + response.code() + ")", this.callback);
                    }
                }
                break;
        }
    }
}
