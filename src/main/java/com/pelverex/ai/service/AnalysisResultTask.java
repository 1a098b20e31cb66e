/*
 * Hands an AI text-analysis outcome to its StringCallback on the main thread: code 1 delivers the
 * result, any other code the error message.
 */
package com.pelverex.ai.service;

public final class AnalysisResultTask implements Runnable {
    public final StringCallback callback;
    public final String text;
    public final int code;

    public AnalysisResultTask(StringCallback callback, String text, int code) {
        this.callback = callback;
        this.text = text;
        this.code = code;
    }

    @Override
    public final void run() {
        if (code == 1) {
            callback.onResult2(text);
        } else {
            callback.onError3(text);
        }
    }
}
