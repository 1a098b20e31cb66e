/*
 * Hands a request's result to its callback's onSuccess on the main thread.
 */
package com.pelverex.ai.service;

public final class CallbackPoster {
    private CallbackPoster() {}

    public static void deliver(ResultCallback5 callback, Object result) {
        RequestHelper.MAIN_HANDLER.post(() -> callback.onSuccess(result));
    }

    public static void deliver(ServiceCallback callback, Object result) {
        RequestHelper.MAIN_HANDLER.post(() -> callback.onSuccess(result));
    }
}
