/*
 * Receives a page height string from a WebView script evaluation, sets the WebView's layout height
 * to it, and keeps polling while the height still changes. Each check schedules a
 * WebViewHeightRunnable 300 ms later with the new height and an incremented count. Polling stops
 * when the height repeats, is not positive, or the count reaches 15.
 */
package com.pelverex.ai;

import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebViewHeightCallback implements ValueCallback {
    public final ProductDetailActivity activity;
    public final WebView webView;
    public final int lastHeight;
    public final int retryCount;

    public WebViewHeightCallback(ProductDetailActivity productdetailactivity, WebView webview, int i, int i2) {
        this.activity = productdetailactivity;
        this.webView = webview;
        this.lastHeight = i;
        this.retryCount = i2;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String s = (String) obj;
        int i = ProductDetailActivity.INITIAL_STATE;
        ProductDetailActivity productdetailactivity = this.activity;
        
        // 解析 JS 返回的页面高度
        int h = 0;
        try {
            // Script results arrive wrapped in JSON quotes, so the quotes are stripped: "1240"
            // becomes 1240. Non-numeric text leaves h at 0, which skips both the resize and the
            // retry.
            h = Integer.parseInt(s.replace("\"", ""));
        } catch (NumberFormatException e) {
        }

        WebView webView = this.webView;
        if (h > 0) {
            ViewGroup.LayoutParams lp = webView.getLayoutParams();
            if (lp.height != h) {
                lp.height = h;
                webView.setLayoutParams(lp);
            }
        }

        // 高度变化且重试次数未用完时，延迟再次检查高度
        if (h > 0 && h != this.lastHeight) {
            int nextRetry = this.retryCount + 1;
            if (nextRetry < 15) {
                webView.postDelayed(new WebViewHeightRunnable(productdetailactivity, webView, h, nextRetry), 300);
            }
        }
    }
}
