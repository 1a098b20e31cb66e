/*
 * Reports a refund-detail load failure by setting a status message with a false flag. The value in
 * the holder's c field must be a RefundDetailActivity, or the cast throws. Kind 0 and any other
 * kind differ only in the message text.
 */
package com.pelverex.ai;

import sytafen.retrofit2.MultiCallbackHolder;

public final class RefundRetryTask implements Runnable {
    public final int kind;
    public final MultiCallbackHolder holder;

    public RefundRetryTask(MultiCallbackHolder callbackHolder, int i) {
        this.kind = i;
        this.holder = callbackHolder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MultiCallbackHolder multiCallbackHolder = this.holder;
                ((RefundDetailActivity) multiCallbackHolder.c).updateStatusView("\u9000\u6b3e\u8be6\u60c5\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", false);
                return;
            default:
                MultiCallbackHolder multiCallbackHolder2 = this.holder;
                ((RefundDetailActivity) multiCallbackHolder2.c).updateStatusView("\u9000\u6b3e\u8be6\u60c5\u52a0\u8f7d\u5931\u8d25\uff0c\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5", false);
                return;
        }
    }
}
