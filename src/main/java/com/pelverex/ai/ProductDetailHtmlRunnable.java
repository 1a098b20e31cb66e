/*
 * Loads product description HTML into the detail screen's WebView, resolved against a fixed base
 * URL as UTF-8 text/html. Mode 0 also skips a finishing or destroyed activity, logs the HTML
 * length and refreshes reviews once productInfo is set. Mode 1 and any other value only load the
 * HTML, without those checks.
 */
package com.pelverex.ai;

import android.util.Log;

public final class ProductDetailHtmlRunnable implements Runnable {
    public final int mode;
    public final ProductDetailActivity activity;
    public final String html;

    public ProductDetailHtmlRunnable(final ProductDetailActivity activity, final String html, final int n) {
        this.mode = n;
        this.activity = activity;
        this.html = html;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                this.activity.descriptionWebView.loadDataWithBaseURL("https://www.shop.example/", this.html, "text/html", "UTF-8", (String)null);
                return;
            }
            case 1: {
                this.activity.descriptionWebView.loadDataWithBaseURL("https://www.shop.example/", this.html, "text/html", "UTF-8", (String)null);
                return;
            }
            case 0: {
                final ProductDetailActivity productDetailActivity2 = this.activity;
                // In mode 0 the html must be non-null, since its length is logged after loading.
                final String html = this.html;
                if (productDetailActivity2.isFinishing()) {
                    return;
                }
                if (productDetailActivity2.isDestroyed()) {
                    return;
                }
                productDetailActivity2.descriptionWebView.loadDataWithBaseURL("https://www.shop.example/", html, "text/html", "UTF-8", (String)null);
                Log.d("ProductDetail", "WebView已加载原始HTML body，长度=" + html.length());
                if (productDetailActivity2.product != null) {
                    productDetailActivity2.refreshReviews();
                }
                return;
            }
        }
    }
}
