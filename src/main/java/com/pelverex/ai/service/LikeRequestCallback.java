/*
 * Turns the HTTP outcome of a like request into a ScoState passed to the callback. Code -1 means
 * no response was received. Any status outside 200–299 becomes a message from
 * buildHttpErrorMessage.
 */
package com.pelverex.ai.service;

import org.json.JSONObject;

public final class LikeRequestCallback
implements ResultCallback3 {
    public final SpeechResultCallback callback;
    public final boolean initialLiked;

    public LikeRequestCallback(SpeechResultCallback callback, boolean initialLiked) {
        this.callback = callback;
        this.initialLiked = initialLiked;
    }

    @Override
    public void onResult(int code, String body) {
        boolean liked = this.initialLiked;
        SpeechResultCallback cb = this.callback;
        if (code == -1) {
            HttpApi.notifyError(cb, "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25");
            return;
        }
        if (code < 200 || code >= 300) {
            HttpApi.notifyError(cb, HttpApi.buildHttpErrorMessage(code, body));
            return;
        }
        try {
            // A null body is parsed as an empty object, so the result falls back to initialLiked
            // and a count of 0.
            JSONObject json = new JSONObject(body != null ? body : "{}");
            ScoState scoState = new ScoState();
            // The enabled field carries the liked flag and retryCount carries the count. For
            // example, body {"like_count":5} with initialLiked true yields enabled=true and
            // retryCount=5.
            scoState.enabled = json.optBoolean("liked", liked);
            scoState.retryCount = json.optInt("like_count",0);
            HttpApi.notifySuccess(cb, scoState);
            return;
        }
        catch (Exception e) {
            HttpApi.notifyError(cb, "\u89e3\u6790\u54cd\u5e94\u5931\u8d25: " + e.getMessage());
            return;
        }
    }
}
