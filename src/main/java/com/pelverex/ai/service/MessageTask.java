/*
 * Hands a failed platform match query to its callback on the main thread. code tells where it
 * failed: 0 the request itself, 1 a non-zero platform code, 2 an unparsable reply.
 */
package com.pelverex.ai.service;

public final class MessageTask implements Runnable {
    public final androidx.appcompat.widget.MatchListCallback callback;
    public final String message;
    public final int code;

    public MessageTask(androidx.appcompat.widget.MatchListCallback callback, String message, int code) {
        this.callback = callback;
        this.message = message;
        this.code = code;
    }

    @Override
    public final void run() {
        callback.onFailure(message);
    }
}
