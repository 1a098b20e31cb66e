/*
 * Delivers one string to a TextResultCallback when run: as an error in mode 0 (the failures that
 * TaskDispatcher.postResult posts) and as a result in any other mode (the mind map, posted with
 * mode 1). This lets the delivery be posted to a handler's thread.
 */
package com.pelverex.ai.service;

public final class CallbackDispatchTask implements Runnable {
    public final int mode;
    public final TextResultCallback target;
    public final String message;

    public CallbackDispatchTask(TextResultCallback target, String message, int mode) {
        this.mode = mode;
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.onError(this.message);
                return;
            default:
                this.target.onResult(this.message);
                return;
        }
    }
}
