/*
 * A WebViewClient whose behaviour depends on mode. Mode 0 serves image requests for
 * InstructionListActivity from a cache. Mode 1 schedules a height adjustment on
 * ProductDetailActivity after the page loads. Mode 2 flags SimultaneousSummaryActivity that the
 * page has loaded. Other modes keep the default behaviour. Each branch casts host, so the host
 * must be the type that matches mode.
 */
package com.pelverex.ai;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import common.AppLogger;

/**
 * 多个页面共用的 WebViewClient：
 * 处理说明书图片缓存与页面加载完成回调。
 */
public final class InstructionWebViewClient extends WebViewClient {

    public final int mode;

    public final AppCompatActivity host;

    public InstructionWebViewClient(AppCompatActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AppCompatActivity host = this.host;
        switch (mode) {
            case 1:
                ProductDetailActivity activity = (ProductDetailActivity) host;
                // WebViewHeightRunnable runs 300 ms after the page finishes, posted through the
                // view so it runs on the UI thread.
                view.postDelayed(new WebViewHeightRunnable(activity, view, -1, 0), 300L);
                return;
            case 2:
                Log.d("SimulSummaryActivity", "WebView 页面加载完成");
                SimultaneousSummaryActivity simultaneousSummaryActivity = (SimultaneousSummaryActivity) host;
                // Only sets a flag; the activity code that reads mindMapPending acts on it.
                simultaneousSummaryActivity.mindMapPending = true;
                return;
            default:
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (mode) {
            case 0:
                String uri = request.getUrl().toString();
                InstructionListActivity activity = (InstructionListActivity) this.host;
                // Only URLs that checkImageUrl accepts are intercepted. Other requests fall
                // through to the default, which lets WebView load them itself.
                if (activity.isImageUrl(uri)) {
                    WebResourceResponse readImageFromCache = activity.loadImageFromCache(uri);
                    if (readImageFromCache != null) {
                        AppLogger.log("图片缓存命中: ", uri, "InstructionList");
                        return readImageFromCache;
                    }
                    Log.d("InstructionList", "图片缓存未命中,下载: " + uri);
                    // On a cache miss the image is fetched through fetchCachedImage, and that
                    // response is returned for this request.
                    return activity.downloadAndCacheImage(uri);
                }
                break;
        }
        return super.shouldInterceptRequest(view, request);
    }
}
