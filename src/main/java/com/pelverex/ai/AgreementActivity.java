/*
 * Displays a web page in a WebView, taking a title from an intent extra for both the window title
 * and the on-screen header. When no URL is supplied it falls back to a bundled asset page. The
 * back key walks the WebView's history before leaving, and the WebView is destroyed along with the
 * activity.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 协议/文档展示页面。
 * 通过 extra_agreement_url 指定 URL，通过 extra_agreement_title 指定标题。
 * 若未指定 URL，默认展示本地隐私政策 HTML 文件。
 */
public class AgreementActivity extends AppCompatActivity {

    public static final int DEFAULT_FLAG = 0;

    public WebView webView;

    @Override
    public final void onBackPressed() {
        // Back first goes through pages followed inside the WebView and closes the screen only
        // when no history is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        String title = getIntent().getStringExtra("extra_agreement_title");
        // The title is applied only when non-empty, so a missing extra keeps the default activity
        // title.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new BackClickListener(this, 1));
        }

        TextView titleText = (TextView) findViewById(R.id.agreement_title);
        if (titleText != null && !TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }

        webView = (WebView) findViewById(R.id.agreement_web_view);
        // JavaScript and DOM storage are on for loaded pages. Wide viewport with overview mode
        // fits wide pages to the screen width, and pinch zoom stays available while the zoom
        // buttons are hidden.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        String url = getIntent().getStringExtra("extra_agreement_url");
        // A null or empty URL extra both select the bundled privacy policy asset.
        if (TextUtils.isEmpty(url)) {
            url = "file:///android_asset/agreement/privacy_policy.html";
        }
        webView.loadUrl(url);
    }

    @Override
    public final void onDestroy() {
        // Destroyed before super.onDestroy so the WebView's resources are released with the
        // screen.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
