/*
 * Measures the rendered content height of a product detail WebView once it has been laid out.
 * While the view's width is still zero, it reposts a fresh copy of itself every 300 ms with a
 * higher attempt count and gives up silently after 15 tries. Once the view is laid out, the height
 * script runs and WebViewHeightCallback receives the result together with the position and
 * attempt.
 */
package com.pelverex.ai;

import android.webkit.WebView;

public final class WebViewHeightRunnable implements Runnable {
    public final ProductDetailActivity activity;
    public final int attempt;
    public final int position;
    public final WebView webView;

    public WebViewHeightRunnable(ProductDetailActivity activity, WebView webView, int position, int attempt) {
        this.activity = activity;
        this.webView = webView;
        this.position = position;
        this.attempt = attempt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The script falls back to offsetHeight when the scroll height is not positive and scales
        // by the device pixel ratio, so the result is in physical pixels. Example: 800 CSS pixels
        // at ratio 2.5 gives 2000.
        String heightScript = "(function(){  var h = Math.max(document.body.scrollHeight, document.documentElement.scrollHeight);  if(h<=0) h = document.body.offsetHeight;  return Math.round(h * window.devicePixelRatio);})()";
        ProductDetailActivity productActivity = this.activity;
        WebView view = this.webView;
        if (view.getWidth() <= 0) {
            // Not laid out yet: retry a limited number of times
            int nextAttempt = this.attempt + 1;
            // Example: starting from attempt 0, reposts carry attempts 1 through 14, so there are
            // at most 14 retries, about 4.2 s in total.
            if (nextAttempt < 15) {
                view.postDelayed(new WebViewHeightRunnable(productActivity, view, this.position, nextAttempt), 300L);
            }
        } else {
            view.evaluateJavascript(heightScript, new WebViewHeightCallback(productActivity, view, this.position, this.attempt));
        }
    }
}
