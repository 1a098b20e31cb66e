/*
 * Action posted to a codec callback's thread; kind 18 completes a flush there.
 */
package com.pelverex.ai.service;

import codec.CodecCallback;

public final class PostedAction implements Runnable {
    public final Object target;
    public final int kind;

    public PostedAction(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 18:
                ((CodecCallback) target).onFlushCompleted();
                break;
            default:
                break;
        }
    }
}
