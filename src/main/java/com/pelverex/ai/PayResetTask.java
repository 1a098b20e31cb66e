/*
 * Delayed reset of the buy button: posted on the button while a payment is pending and removed
 * again by ProductDetailActivity.resetPayState; when it runs it puts the pay state back itself.
 */
package com.pelverex.ai;

import android.widget.TextView;

public final class PayResetTask implements Runnable {
    public final ProductDetailActivity activity;
    public final TextView buyButton;

    public PayResetTask(ProductDetailActivity activity, TextView buyButton) {
        this.activity = activity;
        this.buyButton = buyButton;
    }

    @Override
    public final void run() {
        activity.resetPayState(buyButton);
    }
}
