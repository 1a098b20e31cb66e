/*
 * Handles a failed refresh of the product detail on behalf of ProductDetailCallback. Both actions
 * do the same work and differ only in the message and the Toast duration value: action 0 reports a
 * failed refresh, any other value a network error. In both, the loading view is hidden and any
 * cached detail is redisplayed.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class ProductDetailRefreshRunnable implements Runnable {
    public final int action;
    public final ProductDetailCallback callback;

    public ProductDetailRefreshRunnable(ProductDetailCallback productDetailCallback, int i) {
        this.action = i;
        this.callback = productDetailCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProductDetailCallback productDetailCallback = this.callback;
        switch (this.action) {
            case 0:
                ProductDetailActivity productDetailActivity = productDetailCallback.activity;
                // The callback may arrive after the screen has gone away. A finishing or destroyed
                // activity is therefore left alone, with no Toast and no view changes.
                if (productDetailActivity.isFinishing() || productDetailActivity.isDestroyed()) {
                    return;
                }
                Toast.makeText(productDetailActivity, "详情刷新失败，当前显示的是缓存内容", Toast.LENGTH_SHORT).show();
                int i = ProductDetailActivity.INITIAL_STATE;
                productDetailActivity.hideLoading();
                // Cached detail is shown only when cachedDetail is non-null. Without it, only the
                // loading view is hidden, even though the Toast mentions cached content.
                if (productDetailActivity.cachedDetail != null) {
                    productDetailActivity.showDetail();
                    return;
                }
                return;
            default:
                ProductDetailActivity productDetailActivity2 = productDetailCallback.activity;
                if (productDetailActivity2.isFinishing() || productDetailActivity2.isDestroyed()) {
                    return;
                }
                // Same steps as case 0, with a different message and a Toast duration of 1 instead
                // of 0.
                Toast.makeText(productDetailActivity2, "网络异常，当前显示的是缓存内容", Toast.LENGTH_LONG).show();
                int i2 = ProductDetailActivity.INITIAL_STATE;
                productDetailActivity2.hideLoading();
                if (productDetailActivity2.cachedDetail != null) {
                    productDetailActivity2.showDetail();
                    return;
                }
                return;
        }
    }
}
