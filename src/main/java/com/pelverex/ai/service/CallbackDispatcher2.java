/*
 * A Runnable that, when run, passes its stored text to one TextCallback2 method chosen by kind, so
 * that call can be posted to another thread.
 */
package com.pelverex.ai.service;

public final class CallbackDispatcher2 implements Runnable {
    public final int kind; // 0对应onError4   1对应onResult  2对应onPartial
    public final TextCallback2 callback;
    public final String text;

    public CallbackDispatcher2(TextCallback2 callback, String text, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final void run() {
        // onError4 --- kind = 0
        // onResult --- kind = 1
        // onPartial --- kind = 2
        switch (kind) {
            case 0:
                callback.onError4(text);
                return;
            case 1:
                callback.onResult(text);
                return;
            // Any kind other than 0 or 1 reaches onPartial, not only 2.
            default:
                callback.onPartial(text);
                return;
        }
    }
}
