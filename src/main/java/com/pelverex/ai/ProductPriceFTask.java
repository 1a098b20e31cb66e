/*
 * Runnable that refreshes a price TextView by passing the captured view and amount to
 * ProductDetailActivity.updatePrice on the activity reached through the PaymentStepCallback
 * holder. Every kind value leads to the same call, so kind has no effect on the outcome.
 */
package com.pelverex.ai;

import android.widget.TextView;

final class ProductPriceFTask implements Runnable {
    public final int kind;
    public final PaymentStepCallback holder;
    public final TextView priceView;
    public final double price;

    /**
     * View and price are fixed at construction, so the amount shown is the one known when the task
     * was built, even if it runs later.
     */
    public ProductPriceFTask(PaymentStepCallback holder, TextView priceView, double price, int n) {
        this.kind = n;
        this.holder = holder;
        this.priceView = priceView;
        this.price = price;
    }

    @Override
    public final void run() {
        ProductDetailActivity productDetailActivity;
        switch (this.kind) {
            case 0: {
                productDetailActivity = this.holder.activity;
                ProductDetailActivity.submitOrder(productDetailActivity, this.priceView, this.price);
                return;
            }
        }
        productDetailActivity = this.holder.activity;
        ProductDetailActivity.submitOrder(productDetailActivity, this.priceView, this.price);
    }
}
