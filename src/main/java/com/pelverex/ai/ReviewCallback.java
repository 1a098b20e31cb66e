/*
 * OkHttp callback for the review screen: type 1 handles the submit-review request, and any other
 * type handles the confirm-review request. Both run on OkHttp's background thread and log the
 * outcome. They then pass it to the activity through runOnUiThread, so views are only touched on
 * the main thread.
 */
package com.pelverex.ai;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ReviewCallback implements Callback {

    public final WriteReviewActivity activity;

    public final int type;

    public ReviewCallback(WriteReviewActivity writeReviewActivity, int i) {
        this.type = i;
        this.activity = writeReviewActivity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        switch (this.type) {
            case 1:
                Log.e("WriteReviewActivity", "提交评价网络失败: " + e.getClass().getSimpleName() + " - " + e.getMessage());
                // The submit path passes the IOException itself to its runnable, with selector 1
                // marking failure.
                this.activity.runOnUiThread(new ReviewCallbackRunnable(this, 1, e));
                break;
            default:
                Log.e("WriteReviewActivity", "确认评价网络失败: " + e.getMessage());
                this.activity.runOnUiThread(new WriteReviewTask(this, 1));
                break;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        switch (this.type) {
            case 1: {
                // A response body can be read only once, so it is consumed here just for logging,
                // and a missing body logs as an empty string. The runnable receives the Response
                // object, not this string.
                String body = response.body() != null ? response.body().string() : "";
                Log.d("WriteReviewActivity", "响应状态码: " + response.code());
                Log.d("WriteReviewActivity", "响应内容: " + body);
                this.activity.runOnUiThread(new ReviewCallbackRunnable(this, 0, response));
                break;
            }
            default: {
                String body = response.body() != null ? response.body().string() : "";
                Log.d("WriteReviewActivity", "确认评价响应状态码: " + response.code());
                Log.d("WriteReviewActivity", "确认评价响应内容: " + body);
                // The confirm path passes no response to its runnable, only selector 0 for
                // success, just as failure passes only selector 1.
                this.activity.runOnUiThread(new WriteReviewTask(this, 0));
                break;
            }
        }
    }
}
