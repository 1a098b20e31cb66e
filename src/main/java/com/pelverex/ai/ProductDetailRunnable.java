/*
 * Refreshes the product detail views from a posted task, and does nothing once the activity is
 * finishing or destroyed, so views of a closing screen are never touched. Reviews are refreshed
 * only when productInfo is already set.
 */
package com.pelverex.ai;

public final class ProductDetailRunnable implements Runnable {
    public final int mode;
    public final ProductDetailActivity activity;

    public ProductDetailRunnable(ProductDetailActivity productDetailActivity, int n) {
        this.mode = n;
        this.activity = productDetailActivity;
    }

    @Override
    public final void run() {
        // Mode 0 and every other value run the same guarded steps, so the mode passed in does not
        // change the behaviour.
        switch (this.mode) {
            default: {
                final ProductDetailActivity productDetailActivity = this.activity;
                if (productDetailActivity.isFinishing()) {
                    return;
                }
                if (productDetailActivity.isDestroyed()) {
                    return;
                }
                productDetailActivity.refreshViews();
                if (productDetailActivity.product != null) {
                    productDetailActivity.refreshReviews();
                }
                return;
            }
            case 0: {
                final ProductDetailActivity productDetailActivity2 = this.activity;
                if (productDetailActivity2.isFinishing()) {
                    return;
                }
                if (productDetailActivity2.isDestroyed()) {
                    return;
                }
                productDetailActivity2.refreshViews();
                if (productDetailActivity2.product != null) {
                    productDetailActivity2.refreshReviews();
                }
                return;
            }
        }
    }
}
