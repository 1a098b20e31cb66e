/*
 * Runnable that passes a captured TextView and price to ProductDetailActivity.bindPrice on the
 * activity reached through a PaymentStepCallback. Every kind value leads to the same call.
 */
package com.pelverex.ai;

import android.widget.TextView;

final class ProductPriceETask implements Runnable {
    public final int kind;
    public final PaymentStepCallback holder;
    public final TextView priceView;
    public final double price;

    /**
     * Values are fixed at construction, so the price bound is the one known when the task was
     * built, even if it runs later.
     */
    public ProductPriceETask(PaymentStepCallback paymentStepCallback, TextView textView, double d, int n) {
        this.kind = n;
        this.holder = paymentStepCallback;
        this.priceView = textView;
        this.price = d;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ProductDetailActivity productDetailActivity = this.holder.activity;
                ProductDetailActivity.fetchOrderNo(productDetailActivity, this.priceView, this.price);
                return;
            }
        }
        ProductDetailActivity productDetailActivity = this.holder.activity;
        ProductDetailActivity.fetchOrderNo(productDetailActivity, this.priceView, this.price);
    }
}
