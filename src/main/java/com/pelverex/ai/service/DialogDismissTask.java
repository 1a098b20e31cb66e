/*
 * Runnable that, for any kind other than 0, hides the waiting dialog held in a
 * CheckoutQueueManager's holder field and then drops the reference.
 */
package com.pelverex.ai.service;

import android.app.Dialog;
import android.util.Log;

public final class DialogDismissTask implements Runnable {
    public final int kind;
    public final CheckoutQueueManager owner;

    public DialogDismissTask(CheckoutQueueManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.getClass();
                return;
            default:
                CheckoutQueueManager checkoutQueueManager = this.owner;
                Dialog dialog = (Dialog) checkoutQueueManager.holder;
                // Only a showing dialog is dismissed. A dismiss failure is logged, not rethrown,
                // so the reference below is still cleared.
                if (dialog != null && dialog.isShowing()) {
                    try {
                        ((Dialog) checkoutQueueManager.holder).dismiss();
                        Log.d("QueueStatusManager", "等待弹窗已隐藏");
                    } catch (Exception e) {
                        Log.e("QueueStatusManager", "隐藏等待弹窗失败", e);
                    }
                }
                // Cleared even when nothing was showing, so the manager never keeps a stale
                // dialog.
                checkoutQueueManager.holder = null;
                return;
        }
    }
}
