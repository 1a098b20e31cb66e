/*
 * Hands a successful upload's reply to its callback on the uploader's handler thread (the HTTP
 * status is kept with it); a null callback is skipped.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.CombinedResultCallback;

public final class UploadSuccessTask implements Runnable {
    public final CombinedResultCallback callback;
    public final String body;
    public final int statusCode;

    public UploadSuccessTask(CombinedResultCallback callback, String body, int statusCode) {
        this.callback = callback;
        this.body = body;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onSuccess(body);
        }
    }
}
