/*
 * Shows an operation guide in a WebView. The URL comes from the extra_guide_url intent extra, or
 * from the bundled asset page when that extra is null or empty. Back presses step through the
 * WebView history before leaving the activity, and the WebView is destroyed together with the
 * activity.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class GuideActivity extends AppCompatActivity {
    public WebView webView;

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public final void onBackPressed() {
        WebView webView = this.webView;
        // Falls back to the normal back handling when the view was never assigned or has no
        // earlier page to return to.
        if (webView == null || !webView.canGoBack()) {
            super.onBackPressed();
        } else {
            this.webView.goBack();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_guide);
        WebView webView = (WebView) findViewById(R.id.webView);
        this.webView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing each
        // link to another app.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.setWebChromeClient(new WebChromeClient());
        String stringExtra = getIntent().getStringExtra("extra_guide_url");
        if (TextUtils.isEmpty(stringExtra)) {
            stringExtra = "file:///android_asset/guide/operation_guide.html";
        }
        this.webView.loadUrl(stringExtra);
    }

    @Override
    public final void onDestroy() {
        WebView webView = this.webView;
        // Guarded for null in case onCreate never reached the assignment of webView.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
