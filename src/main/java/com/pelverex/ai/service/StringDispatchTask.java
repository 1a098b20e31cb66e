/*
 * Passes a stored message to a RecorderCallback's onTranscribeError when run, so the error can be
 * posted to another thread. Every mode reports it the same way.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.RecorderCallback;

public final class StringDispatchTask implements Runnable {
    public final int mode;
    public final RecorderCallback target;
    public final String message;

    public StringDispatchTask(RecorderCallback target, String message, int mode) {
        this.mode = mode;
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.onTranscribeError(this.message);
                return;
            default:
                this.target.onTranscribeError(this.message);
                return;
        }
    }
}
