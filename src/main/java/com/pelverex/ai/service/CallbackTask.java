/*
 * A Runnable that runs against a RecorderHolder. The constructor used sets kind: 1 for the
 * (holder, String) form and 0 for the (holder, String, long) form. Only the holder is stored. run
 * branches on kind and reads holder.helper as a ChatServiceHelper in both branches.
 */
package com.pelverex.ai.service;

import device.data.RecorderHolder;

public final class CallbackTask implements Runnable {
    public final int kind;

    public final RecorderHolder holder;

    public CallbackTask(RecorderHolder recorderHolder, String str) {
        this.kind = 1;
        this.holder = recorderHolder;
    }

    public CallbackTask(RecorderHolder recorderHolder, String str, long j) {
        this.kind = 0;
        this.holder = recorderHolder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ChatServiceHelper chatServiceHelper = (ChatServiceHelper) this.holder.helper;
                break;
            default:
                ChatServiceHelper chatServiceHelper2 = (ChatServiceHelper) this.holder.helper;
                break;
        }
    }
}
