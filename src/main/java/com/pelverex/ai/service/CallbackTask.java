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
    /** 平台匹配查询的回调（MatchListCallback 形式时使用） */
    public final androidx.appcompat.widget.MatchListCallback matchCallback;

    public CallbackTask(RecorderHolder recorderHolder, String str) {
        this.kind = 1;
        this.holder = recorderHolder;
        this.matchCallback = null;
    }

    /**
     * Empty outcome of a platform match query (kind 0: no keyword, 1: empty reply), handed to the
     * callback as an empty match list.
     */
    public CallbackTask(androidx.appcompat.widget.MatchListCallback callback, int kind) {
        this.kind = kind;
        this.holder = null;
        this.matchCallback = callback;
    }

    public CallbackTask(RecorderHolder recorderHolder, String str, long j) {
        this.kind = 0;
        this.holder = recorderHolder;
        this.matchCallback = null;
    }

    @Override
    public final void run() {
        if (matchCallback != null) {
            matchCallback.onSuccess(new java.util.ArrayList());
            return;
        }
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
