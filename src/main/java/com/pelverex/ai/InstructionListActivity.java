/*
 * Shows product instruction manuals in three screens that share one RecyclerView and one WebView:
 * a fixed device list, a per-product item list fetched by keyvalue, and a detail page whose HTML
 * is rendered in the WebView, with an optional video strip above it. pageState records the current
 * screen and decides what back navigation does. The items list is shared by reference with the
 * adapter, is changed only on the UI thread, and is followed each time by notifyDataSetChanged.
 * OkHttp callbacks run on background threads and move to the UI thread through runOnUiThread.
 * Image requests from the WebView, together with a four-thread preload pool, fill one file cache
 * whose file names are MD5 hashes of the image URLs; a per-URL lock keeps the two from writing the
 * same file at once.
 */
package com.pelverex.ai;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.util.AppUtils;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstructionListActivity extends AppCompatActivity {

    /**
     * keyvalue of the product whose item list opens first; a null or empty value falls back to
     * DEFAULT_KEYVALUE in loadInstructionList().
     */
    public static final String EXTRA_KEYVALUE = "extra_keyvalue";
    /**
     * When true, the activity starts on the device list, and pressing back from an item list
     * returns to the device list instead of finishing.
     */
    public static final String EXTRA_SHOW_ALL = "extra_show_all";

    /**
     * Sentinel keyid for the locally added voice-command entry; onItemClick checks for it before
     * any detail request, so it is never sent to the server.
     */
    private static final String LOCAL_VOICE_CMD_KEYID = "__voice_cmd__";

    /** 默认产品 keyvalue（URL 编码形式） */
    private static final String DEFAULT_KEYVALUE = "AI%E7%9C%BC%E9%95%9C";
    /** 眼镜型号 keyvalue（URL 编码形式） */
    private static final String KEYVALUE_GLASSES = "AI%E7%9C%BC%E9%95%9C";
    /** 护眼仪 keyvalue（URL 编码形式） */
    private static final String KEYVALUE_EYE = "AI%E6%8A%A4%E7%9C%BC%E4%BB%AA";
    /** 水桶 keyvalue（URL 编码形式） */
    private static final String KEYVALUE_BUCKET = "%E6%B0%B4%E6%A1%B6";
    /**
     * Each keyid holds the URL-encoded keyvalue that onItemClick passes straight to
     * loadInstructionList(); name is the text shown in the row. showDeviceList() adds these same
     * instances to items each time it runs.
     */
    private static final InstructionItem[] ALL_DEVICES = {
            new InstructionItem("AI%E7%9C%BC%E9%95%9C", "AI眼镜"),
            new InstructionItem("%E5%BD%95%E9%9F%B3%E6%9C%BA", "AI录音机"),
            new InstructionItem("%E8%A1%80%E5%8E%8B%E8%AE%A1", "AI血压计"),
            new InstructionItem("%E6%B0%B4%E6%A1%B6", "AI水桶"),
            new InstructionItem("AI%E8%80%B3%E6%9C%BA", "AI耳机"),
            new InstructionItem("AI%E6%8A%A4%E7%9C%BC%E4%BB%AA", "AI护眼仪"),
            new InstructionItem("AI%E7%9D%A1%E7%9C%A0%E4%BB%AA", "AI睡眠仪"),
            new InstructionItem("%E5%81%A5%E5%BA%B7%E4%BB%AA", "AI体检智诊仪"),
    };

    RecyclerView rvInstructionList;
    private ImageButton btnBack;
    android.view.View progressLoading;
    TextView tvTitle;

    /**
     * The adapter holds this same list object, so every change to it must be followed by
     * adapter.notifyDataSetChanged() on the UI thread.
     */
    final List<InstructionItem> items = new ArrayList<>();
    InstructionAdapter adapter;
    private OkHttpClient httpClient;
    Gson gson;
    WebView webDetail;
    FrameLayout fullscreenContainer;
    TextView tvEmpty;
    /**
     * Non-null only while the WebView shows a fullscreen custom view; onShowCustomView uses it to
     * refuse a second one.
     */
    android.view.View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /** Set on webDetail by initWebView(); back closes a fullscreen view through it. */
    private final InstructionWebChromeClient webChromeClient = new InstructionWebChromeClient();

    /** 当前页面模式 */
    private ProductPageMode pageState = ProductPageMode.ITEM_LIST;
    /**
     * Set by loadInstructionList(keyvalue) and used to restore the title and to look up the voice
     * product. It stays null when the activity starts on the device list and no product has been
     * opened, so the title falls back to its fixed text.
     */
    private String currentKeyvalue = null;
    /** 顶部视频区域 */
    FrameLayout flVideoTop;
    private android.widget.ImageView ivVideoThumbnail;
    private android.widget.ImageView ivPlayButton;
    private android.widget.ImageView ivVolumeToggle;
    private PlayerView pvVideo;
    private ExoPlayer videoPlayer;
    /**
     * Kept across videos, so a mute chosen for one video also applies to the next player that
     * startTopVideo creates.
     */
    private boolean videoMuted = false;

    // 服务器接口
    private static final String LIST_API_PREFIX = "https://www.manuals.example/jy/go/we.aspx?ituid=116&itjid=11640&itcid=11640&keyvalue=";
    /**
     * The item keyid is appended as-is, without further encoding.
     */
    private static final String DETAIL_API_PREFIX = "https://www.manuals.example/jy/go/we.aspx?ituid=116&itjid=11641&itcid=11641&keyvalue=";

    // 图片预加载线程池
    private ExecutorService imagePreloadExecutor;

    /**
     * Views must exist before showDeviceList() or loadInstructionList() run, because both touch
     * progressLoading, tvTitle and the adapter that initViews() creates. gson, httpClient and the
     * executor are created earlier because the network callbacks use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction_list);

        gson = new Gson();
        httpClient = buildHttpClient();

        // 初始化图片预加载线程池
        imagePreloadExecutor = Executors.newFixedThreadPool(4);

        boolean showAll = getIntent().getBooleanExtra(EXTRA_SHOW_ALL, false);

        initViews();

        if (showAll) {
            showDeviceList();
        } else {
            loadInstructionList();
        }
    }

    /**
     * 构建 OkHttpClient，配置 50MB 磁盘缓存，缓存 HTML/JSON/图片 响应
     */
    private OkHttpClient buildHttpClient() {
        // Kept apart from the instr_img directory; OkHttp manages the files in this one itself.
        File cacheDir = new File(getCacheDir(), "instr_http");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        // 50 * 1024 * 1024 = 52,428,800 bytes; OkHttp stores responses here according to their
        // HTTP caching headers.
        Cache cache = new Cache(cacheDir, 50 * 1024 * 1024); // 50MB

        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(cache)
                .build();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        progressLoading = findViewById(R.id.progress_loading);
        AppUtils.styleProgressView(progressLoading);
        tvEmpty = findViewById(R.id.tv_empty);
        rvInstructionList = findViewById(R.id.rv_instruction_list);
        webDetail = findViewById(R.id.web_detail);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        // 顶部视频区域
        flVideoTop = findViewById(R.id.fl_video_top);
        ivVideoThumbnail = findViewById(R.id.iv_video_thumbnail);
        ivPlayButton = findViewById(R.id.iv_play_button);
        ivVolumeToggle = findViewById(R.id.iv_volume_toggle);
        pvVideo = findViewById(R.id.pv_video);

        // Follows the same state rules as onBackPressed(): a fullscreen video is closed first,
        // DETAIL returns to the item list, ITEM_LIST started with EXTRA_SHOW_ALL returns to the
        // device list, and any other case finishes the activity, including the device list itself.
        btnBack.setOnClickListener(v -> {
            if (customView != null) {
                webChromeClient.onHideCustomView();
            } else if (pageState == ProductPageMode.DETAIL) {
                releaseVideoPlayer();
                flVideoTop.setVisibility(android.view.View.GONE);
                setWebDetailTopMargin(false); // WebView占满全屏
                webDetail.setVisibility(android.view.View.GONE);
                rvInstructionList.setVisibility(android.view.View.VISIBLE);
                // Rebuilds the product title from the decoded keyvalue; the fixed fallback is used
                // only while currentKeyvalue is still null.
                tvTitle.setText(currentKeyvalue != null ? urlDecode(currentKeyvalue) + "说明书" : "AI眼镜说明书");
                pageState = ProductPageMode.ITEM_LIST;
            } else if (pageState == ProductPageMode.ITEM_LIST
                    && getIntent().getBooleanExtra(EXTRA_SHOW_ALL, false)) {
                showDeviceList();
            } else {
                finish();
            }
        });

        rvInstructionList.setLayoutManager(new LinearLayoutManager(this));
        // Clicks are routed back into onItemClick(), which chooses its action from pageState, so
        // the same adapter serves all list screens.
        adapter = new InstructionAdapter(items, item -> onItemClick(item));
        rvInstructionList.setAdapter(adapter);

        // Runs after webDetail has been found; it sets the clients that handle image caching and
        // fullscreen video.
        initWebView();
    }

    /**
     * When no WebView provider is present, the method returns early, hides the WebView and sets
     * neither client nor settings. Any exception while setting it up is caught and reported the
     * same way.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // 优先检测WebView是否可用
        if (!isWebViewAvailable()) {
            Log.e("InstructionList", "设备不支持WebView，跳过初始化");
            webDetail.setVisibility(android.view.View.GONE);
            Toast.makeText(this, "当前设备不支持查看说明书详情，请尝试更新系统WebView", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            WebSettings settings = webDetail.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // 混合内容（HTTP/HTTPS）仅允许图片、音视频等被动资源
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // 优先使用缓存
            settings.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // 允许无需用户手势播放媒体
            settings.setMediaPlaybackRequiresUserGesture(false);

            webDetail.setWebViewClient(new InstructionWebViewClient());
            webDetail.setWebChromeClient(webChromeClient);
            webDetail.setBackgroundColor(android.graphics.Color.WHITE);
        } catch (Exception e) {
            Log.e("InstructionList", "WebView初始化失败: " + e.getMessage(), e);
            webDetail.setVisibility(android.view.View.GONE);
            Toast.makeText(this, "说明书详情加载失败，请检查系统WebView是否正常", Toast.LENGTH_LONG).show();
        }
    }

    /** 检查系统 WebView 是否可用 */
    boolean isWebViewAvailable() {
        // getCurrentWebViewPackage() returns null when the system has no WebView provider; any
        // exception it throws also counts as unavailable.
        try {
            return WebView.getCurrentWebViewPackage() != null;
        } catch (Exception e) {
            Log.e("InstructionList", "检查WebView可用性失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Entry point for a normal launch: it reads the product from the intent, substituting the
     * default when the extra is missing or empty.
     */
    private void loadInstructionList() {
        String keyvalue = getIntent().getStringExtra(EXTRA_KEYVALUE);
        if (keyvalue == null || keyvalue.isEmpty()) {
            keyvalue = DEFAULT_KEYVALUE;
        }
        loadInstructionList(keyvalue);
    }

    /**
     * State and title are set before the request is sent, so back navigation and
     * voiceProductForKeyvalue() already see the new product while the response is pending.
     */
    private void loadInstructionList(String keyvalue) {
        currentKeyvalue = keyvalue;
        pageState = ProductPageMode.ITEM_LIST;

        progressLoading.setVisibility(android.view.View.VISIBLE);
        tvEmpty.setVisibility(android.view.View.GONE);
        webDetail.setVisibility(android.view.View.GONE);
        rvInstructionList.setVisibility(android.view.View.VISIBLE);

        String productName = urlDecode(keyvalue);
        tvTitle.setText(productName + "说明书");

        String url = LIST_API_PREFIX + keyvalue;
        Log.d("InstructionList", "请求说明书列表: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue runs the callbacks on an OkHttp worker thread; every view change inside them is
        // posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("InstructionList", "获取说明书列表失败: " + e.getMessage());
                runOnUiThread(() -> {
                    // An answer for a product left before it came changes nothing.
                    if (pageState != ProductPageMode.ITEM_LIST || !keyvalue.equals(currentKeyvalue)) return;
                    progressLoading.setVisibility(android.view.View.GONE);
                    showEmptyOrLocalItems();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here, on the worker thread, because string() blocks on network
                // I/O. A missing body is treated as an empty string.
                String body = response.body() != null ? response.body().string() : "";
                Log.d("InstructionList", "说明书列表响应: " + body);

                runOnUiThread(() -> {
                    // An answer for a product left before it came changes nothing.
                    if (pageState != ProductPageMode.ITEM_LIST || !keyvalue.equals(currentKeyvalue)) return;
                    progressLoading.setVisibility(android.view.View.GONE);

                    // A non-2xx response is still parsed if its body looks like JSON: it starts
                    // with "{" after trimming, or contains {" anywhere, as a JSON object wrapped
                    // in HTML would.
                    if (!response.isSuccessful()) {
                        // 非200状态码，检查响应体是否包含有效JSON
                        // 若响应体有效，继续解析；否则显示错误
                        boolean hasValidJson = body != null && !body.isEmpty()
                                && (body.trim().startsWith("{")
                                    || body.contains("{\""));
                        if (!hasValidJson) {
                            Log.w("InstructionList", "说明书列表HTTP非200且响应体无效: "
                                    + response.code());
                            showEmptyOrLocalItems();
                            return;
                        }
                        Log.w("InstructionList", "说明书列表HTTP非200(" + response.code()
                                + ")，但响应体有效，继续解析");
                    }

                    try {
                        // 提取纯JSON（处理HTML包裹的JSON）
                        String jsonStr = extractJsonFromHtml(body);
                        Type listType = new TypeToken<List<InstructionItem>>() {}.getType();
                        JsonObject jsonObj = JsonParser.parseString(jsonStr).getAsJsonObject();
                        // 解析 data 数组
                        List<InstructionItem> parsed = null;
                        // Only the "data" key is used. A value that is not an array of objects
                        // makes gson.fromJson throw, and the exception is handled by the catch
                        // below.
                        for (String key : jsonObj.keySet()) {
                            if ("data".equals(key)) {
                                parsed = gson.fromJson(jsonObj.get(key), listType);
                                break;
                            }
                        }
                        // A null or empty data list is not applied here; control falls through to
                        // showEmptyOrLocalItems().
                        if (parsed != null && !parsed.isEmpty()) {
                            items.clear();
                            items.addAll(parsed);
                            // 语音类产品追加本地语音指令条目
                            maybeAppendVoiceCmdItem();
                            adapter.notifyDataSetChanged();
                            rvInstructionList.setVisibility(android.view.View.VISIBLE);
                            tvEmpty.setVisibility(android.view.View.GONE);
                            return;
                        }
                    } catch (Exception e) {
                        Log.w("InstructionList", "说明书列表JSON解析失败: " + e.getMessage());
                    }

                    // 空或无法解析：有语音条目时展示语音条目，否则显示空提示
                    showEmptyOrLocalItems();
                });
            }
        });
    }

    /**
     * 将说明书正文包装为完整的 HTML 页面
     */
    String wrapHtmlContent(String title, String body) {
        // The CSS limits img and video elements to the page width. The body string is inserted
        // without escaping, so it must already be HTML.
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head>")
                .append("<meta charset='utf-8'>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>")
                .append("<style>")
                .append("body{font-size:16px;color:#1D1D1F;padding:16px;line-height:1.8;")
                .append("word-wrap:break-word;background:#FFFFFF;}")
                .append("img{max-width:100%;height:auto;display:block;margin:8px auto;}")
                .append("video{max-width:100%;width:100%;height:auto;display:block;margin:8px auto;background:#000;}")
                .append("p{margin:8px 0;}")
                .append("</style></head><body>")
                .append(body)
                .append("</body></html>");
        return html.toString();
    }

    /**
     * 将 HTML 中指向视频文件的 img 标签转换为 video 标签
     * 目标格式: <img src="xxx.mp4" ...>
     * 转换后:   <video src="xxx.mp4" controls ...></video>
     */
    String convertVideoImgToVideo(String html) {
        // Example: <img class="a" src="clip.MP4" /> becomes <video src="clip.MP4" controls
        // playsinline preload="metadata" style=...></video>. The pattern needs whitespace after
        // img and a src that ends exactly in mp4, mov or m4v, in any case, so a src with a query
        // string after the extension is not matched.
        if (html == null) return "";
        // 匹配视频类型的 img 标签（检测 .mp4 等视频扩展名）
        Pattern imgVideoPattern = Pattern.compile(
                "<img\\s+[^>]*src\\s*=\\s*[\"']([^\"']+\\.(?:mp4|mov|m4v))[\"'][^>]*/?>",
                Pattern.CASE_INSENSITIVE
        );
        Matcher m = imgVideoPattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String videoSrc = m.group(1);
            String videoTag = "<video src=\"" + videoSrc + "\""
                    + " controls playsinline"
                    + " preload=\"metadata\""
                    + " style=\"width:100%;max-width:100%;height:auto;background:#000;\">"
                    + "</video>";
            // quoteReplacement stops a $ or \ in the URL from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(videoTag));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * HTML实体反向解码
     * 例如：&lt;h2&gt;...&lt;/h2&gt; 解码为 <h2>...</h2>
     */
    String decodeHtmlEntities(String encoded) {
        // The replacements run in order, so &amp; is decoded after &lt; and &gt;. For example,
        // &amp;lt; becomes the literal text &lt;, not <, which keeps content that was escaped
        // twice correct.
        if (encoded == null) return "";
        return encoded.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&nbsp;", " ");
    }

    /**
     * 下载图片并缓存到本地，返回 WebResourceResponse
     * 使用 synchronized 防止同一 URL 被多个线程并发写入损坏文件
     */
    WebResourceResponse downloadAndCacheImage(String imageUrl) {
        // intern() returns one shared String instance for equal URLs, so this lock is shared with
        // preloadImage(): a WebView request for an image that is being preloaded waits for the
        // download and then finds the file. The method is called from shouldInterceptRequest, off
        // the UI thread, so the blocking execute() call does not freeze the UI.
        synchronized (imageUrl.intern()) {
            File cacheFile = new File(getImageCacheDir(), urlToFileName(imageUrl));
            // 双重检查：进入同步块后再次确认文件不存在
            if (cacheFile.exists() && cacheFile.length() > 0) {
                try {
                    FileInputStream fis = new FileInputStream(cacheFile);
                    String mimeType = guessMimeType(imageUrl);
                    // The FileInputStream is handed to the WebView, which reads the file from it.
                    // If opening the file fails, the method goes on to download the image again.
                    return new WebResourceResponse(mimeType, "UTF-8", fis);
                } catch (IOException e) {
                    Log.w("InstructionList", "读取缓存失败(double-check): " + e.getMessage());
                }
            }

            try {
                Request request = new Request.Builder()
                        .url(imageUrl)
                        .get()
                        .build();
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    byte[] data = response.body().bytes();
                    // The bytes are already in memory, so the response can be closed before the
                    // cache file is written.
                    response.close();

                    // 写入缓存（失败不影响图片展示）
                    try {
                        File tmpFile = new File(cacheFile.getPath() + ".tmp");
                        FileOutputStream fos = new FileOutputStream(tmpFile);
                        fos.write(data);
                        fos.flush();
                        fos.close();
                        tmpFile.renameTo(cacheFile);
                        Log.d("InstructionList", "图片已缓存: " + imageUrl);
                    } catch (IOException e) {
                        Log.w("InstructionList", "图片缓存写入失败: " + e.getMessage());
                    }

                    String mimeType = guessMimeType(imageUrl);
                    // The image is served from memory, so it is still shown even when writing the
                    // cache file failed.
                    return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(data));
                }
                if (response.body() != null) response.close();
            } catch (Exception e) {
                Log.e("InstructionList", "下载图片失败: " + imageUrl + " - " + e.getMessage());
            }
            // A null result makes the caller fall back to the WebView's default loading of the
            // URL.
            return null;
        }
    }

    /**
     * 从本地缓存读取图片，未缓存时返回 null
     */
    WebResourceResponse loadImageFromCache(String imageUrl) {
        // Lock-free fast path that only checks whether the file exists; downloadAndCacheImage()
        // repeats the check with a length test inside the per-URL lock.
        try {
            File cacheFile = new File(getImageCacheDir(), urlToFileName(imageUrl));
            if (cacheFile.exists()) {
                String mimeType = guessMimeType(imageUrl);
                FileInputStream fis = new FileInputStream(cacheFile);
                return new WebResourceResponse(mimeType, "UTF-8", fis);
            }
        } catch (Exception e) {
            Log.e("InstructionList", "读取图片缓存失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * 从HTML中提取所有图片URL
     */
    List<String> extractImageUrls(String html) {
        // Captures the src value of every img tag that has one. Called after
        // convertVideoImgToVideo(), so video links that were turned into video tags are no longer
        // found here and are not preloaded.
        List<String> urls = new ArrayList<>();
        if (html == null) return urls;
        Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            String url = matcher.group(1);
            if (url != null && !url.isEmpty()) {
                urls.add(url);
            }
        }
        Log.d("InstructionList", "从HTML中提取到 " + urls.size() + " 个图片URL");
        return urls;
    }

    /**
     * 修复服务器返回的错误JSON格式，如 str?Exgs...",value":0.9 → str?Exgs...","value":0.9
     * 问题：部分字段只有结尾引号，缺少开头引号，导致 Gson/JSON 解析器报错
     */
    String fixMalformedJson(String json) {
        // Replaces every occurrence of the exact sequence ,value": with no spaces in it. A correct
        // ,"value": never contains that sequence, so valid JSON is left unchanged.
        if (json == null) return json;
        // 修复：,value" → ,"value" （Hgjh...",value":0.9 → Hgjh...","value":0.9）
        return json.replace(",value\":", ",\"value\":");
    }

    /**
     * 尝试从原始JSON字符串中直接提取mp4字段值
     * 不依赖Gson解析，用于处理JSON格式损坏的情况
     */
    String extractMp4Raw(String json) {
        // Returns the first string value of an "mp4" key found anywhere in the text. The match
        // ends at the first quote, so an escaped quote cuts the URL short. A null, array or
        // missing value gives "".
        if (json == null) return "";
        try {
            Matcher m = Pattern.compile("\"mp4\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            if (m.find()) return m.group(1);
        } catch (Exception e) {
            Log.w("InstructionList", "正则提取mp4失败: " + e.getMessage());
        }
        return "";
    }

    /** 从JSON中提取mp4字段（支持纯字符串和数组格式） */
    String extractMp4Url(JsonObject obj) {
        // A string or number value is returned as text; for an array, its first element is used if
        // it is a primitive. Objects, empty arrays and JSON null all give "".
        if (obj != null && obj.has("mp4") && !obj.get("mp4").isJsonNull()) {
            try {
                JsonElement mp4Elem = obj.get("mp4");
                if (mp4Elem.isJsonPrimitive()) {
                    return mp4Elem.getAsString();
                }
                if (mp4Elem.isJsonArray() && mp4Elem.getAsJsonArray().size() > 0) {
                    JsonElement first = mp4Elem.getAsJsonArray().get(0);
                    return first.isJsonPrimitive() ? first.getAsString() : "";
                }
            } catch (Exception e) {
                Log.w("InstructionList", "解析mp4字段失败: " + e.getMessage());
            }
        }
        return "";
    }

    /** 规范化 mp4 地址：去除首尾空白，反斜杠替换为斜杠 */
    String normalizeMp4Url(String url) {
        // Example: "  media\\a.mp4 " becomes "media/a.mp4".
        if (url == null) return "";
        return url.trim().replace('\\', '/');
    }

    /** 将原始JSON中的 mp4 字段值置空 */
    String removeMp4Field(String json) {
        // Only the first "mp4" string value is emptied; the key stays, so the JSON remains
        // well-formed. If the regex fails, the input is returned unchanged.
        if (json == null) return json;
        try {
            return json.replaceFirst("\"mp4\"\\s*:\\s*\"[^\"]*\"", "\"mp4\":\"\"");
        } catch (Exception e) {
            Log.w("InstructionList", "剔除mp4字段失败: " + e.getMessage());
            return json;
        }
    }

    /**
     * WebViewClient：拦截图片请求，实现离线缓存
     */
    private class InstructionWebViewClient extends WebViewClient {
        /**
         * Returning false lets every link open inside the same WebView, without handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("InstructionList", "页面加载完成: " + url);
        }

        @Override
        public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
            Log.e("InstructionList", "页面加载错误: "
                    + request.getUrl() + " - " + error.getErrorCode()
                    + " - " + error.getDescription());
        }

        /**
         * The WebView calls this on a background thread, so the blocking cache read and download
         * inside it do not stall the UI. Non-image URLs, and images that could not be loaded, go
         * to super, which lets the WebView load them itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
            String url = request.getUrl().toString();

            // 拦截图片请求，实现离线缓存
            if (isImageUrl(url)) {
                WebResourceResponse cached = loadImageFromCache(url);
                if (cached != null) {
                    return cached;
                }
                // 缓存不存在时，下载并缓存
                WebResourceResponse downloaded = downloadAndCacheImage(url);
                if (downloaded != null) {
                    return downloaded;
                }
            }

            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * WebChromeClient：处理全屏视频播放
     */
    private class InstructionWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
            // Only one fullscreen view is allowed at a time; a second request is closed at once
            // through its own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;

            // The WebView's fullscreen view fills fullscreenContainer, while the detail page,
            // list, empty hint and title are hidden.
            fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            fullscreenContainer.setVisibility(android.view.View.VISIBLE);
            webDetail.setVisibility(android.view.View.GONE);
            rvInstructionList.setVisibility(android.view.View.GONE);
            tvEmpty.setVisibility(android.view.View.GONE);
            tvTitle.setVisibility(android.view.View.GONE);
        }

        @Override
        public void onHideCustomView() {
            // Returns early unless a fullscreen view is showing. Fullscreen starts only from the
            // detail page, so afterwards the WebView and title are shown again and the list stays
            // hidden.
            if (customView == null) return;

            customView = null;
            fullscreenContainer.removeAllViews();
            fullscreenContainer.setVisibility(android.view.View.GONE);

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            webDetail.setVisibility(android.view.View.VISIBLE);
            rvInstructionList.setVisibility(android.view.View.GONE);
            tvTitle.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * 图片预加载
     */
    void preloadImages(List<String> imageUrls) {
        // Each URL becomes its own task on the four-thread pool. Duplicate URLs are downloaded
        // once, because of the per-URL lock and the file check in preloadImage().
        for (String url : imageUrls) {
            imagePreloadExecutor.execute(() -> preloadImage(url));
        }
    }

    /**
     * 静默预加载单张图片到缓存
     * 跳过已缓存的URL，避免重复请求
     */
    void preloadImage(String imageUrl) {
        // Writes only to the cache file and shows nothing; later WebView requests pick the image
        // up through loadImageFromCache().
        File cacheFile = new File(getImageCacheDir(), urlToFileName(imageUrl));
        // 文件已存在且有效，跳过
        if (cacheFile.exists() && cacheFile.length() > 0) {
            Log.d("InstructionList", "预加载跳过(已缓存): " + imageUrl);
            return;
        }
        // 同一URL同一时间只允许一个线程下载
        synchronized (imageUrl.intern()) {
            // 进入同步块后再次检查，防止在等待锁期间文件已被另一个线程下载完成
            if (cacheFile.exists() && cacheFile.length() > 0) {
                return;
            }
            try {
                Request request = new Request.Builder()
                        .url(imageUrl)
                        .get()
                        .build();
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    byte[] data = response.body().bytes();
                    File tmpFile = new File(cacheFile.getPath() + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    fos.write(data);
                    fos.flush();
                    fos.close();
                    tmpFile.renameTo(cacheFile);
                    Log.d("InstructionList", "预加载图片完成: " + imageUrl);
                }
                if (response.body() != null) response.close();
            } catch (Exception e) {
                Log.w("InstructionList", "预加载图片失败: " + imageUrl + " - " + e.getMessage());
            }
        }
    }

    /**
     * 判断是否为图片URL
     */
    boolean isImageUrl(String url) {
        // Only the suffix is checked, so "a.png" counts as an image but "a.png?x=1" does not, and
        // such requests are left to the WebView.
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".png") || lower.endsWith(".webp")
                || lower.endsWith(".gif") || lower.endsWith(".bmp");
    }

    /**
     * 将URL转换为安全的文件名（MD5）
     */
    private String urlToFileName(String url) {
        // 16 digest bytes give 32 lowercase hex characters; %02x formats a Byte as its unsigned
        // value, so a byte of -1 becomes "ff". If MD5 is unavailable, the decimal hashCode is
        // used, which can start with "-".
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(url.getBytes());
            byte[] digest = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    /** 根据URL扩展名猜测MIME类型 */
    private String guessMimeType(String url) {
        // Anything that is not png, webp, gif or bmp, including jpg, jpeg and unknown endings, is
        // served as image/jpeg.
        String lower = url.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".bmp")) return "image/bmp";
        return "image/jpeg";
    }

    /** 获取图片缓存目录 */
    private File getImageCacheDir() {
        // Lives under getCacheDir(), so the system may delete it; every reader checks that the
        // file exists before using it.
        File dir = new File(getCacheDir(), "instr_img");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * For a voice product the list is reduced to the single local voice entry, so that entry stays
     * reachable when the list request fails. For other products the list is emptied and the empty
     * hint is shown, so no device entry of the device list stays to be opened as a manual.
     */
    void showEmptyOrLocalItems() {
        progressLoading.setVisibility(android.view.View.GONE);
        String lpKv = voiceProductForKeyvalue(currentKeyvalue);
        if (lpKv != null) {
            items.clear();
            maybeAppendVoiceCmdItem();
            adapter.notifyDataSetChanged();
            tvEmpty.setVisibility(android.view.View.GONE);
            rvInstructionList.setVisibility(android.view.View.VISIBLE);
        } else {
            items.clear();
            adapter.notifyDataSetChanged();
            tvEmpty.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * A null or blank URL removes the video strip and lets the WebView start at the top. Otherwise
     * the strip shows a Glide-loaded preview with a play button, and playback starts only when
     * that button is tapped.
     */
    void setupTopVideo(String mediaUrl) {
        // 空字符串或 null 时隐藏视频占位
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) {
            releaseVideoPlayer();
            flVideoTop.setVisibility(android.view.View.GONE);
            setWebDetailTopMargin(false); // WebView占满全屏
            return;
        }
        // 释放上一个视频播放器
        releaseVideoPlayer();
        // 显示预览框，绑定播放按钮
        ivVideoThumbnail.setVisibility(android.view.View.VISIBLE);
        ivPlayButton.setVisibility(android.view.View.VISIBLE);
        pvVideo.setVisibility(android.view.View.GONE);
        pvVideo.setPlayer(null);
        ivVolumeToggle.setVisibility(android.view.View.GONE);

        // Glide 加载封面
        Glide.with(this)
                .load(mediaUrl)
                .into(ivVideoThumbnail);

        flVideoTop.setVisibility(android.view.View.VISIBLE);
        setWebDetailTopMargin(true); // WebView让出视频区高度空间
        // The click listeners are replaced each time, so the play button always plays the URL of
        // the current detail page.
        ivPlayButton.setOnClickListener(v -> startTopVideo(mediaUrl));
        ivVolumeToggle.setOnClickListener(v -> toggleTopVideoMute());
    }

    /**
     * 播放顶部视频（点击播放按钮时触发）
     */
    void startTopVideo(String mediaUrl) {
        // 释放旧播放器
        releaseVideoPlayer();
        ivVideoThumbnail.setVisibility(android.view.View.GONE);
        ivPlayButton.setVisibility(android.view.View.GONE);
        pvVideo.setVisibility(android.view.View.VISIBLE);
        // 创建新播放器
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        videoPlayer = player;
        player.setVolume(videoMuted ? 0f : 1f);
        pvVideo.setPlayer(videoPlayer);
        // The library's own controls are hidden; muting is done only through ivVolumeToggle.
        pvVideo.setUseController(false); // 隐藏自带播放控件
        if (mediaUrl != null) {
            videoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(mediaUrl)));
        }
        videoPlayer.prepare();
        videoPlayer.play();
        // 依据 videoMuted 状态初始化静音图标
        ivVolumeToggle.setVisibility(android.view.View.VISIBLE);
        ivVolumeToggle.setImageResource(videoMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
    }

    /** 设置 WebView 顶部 margin，与视频区高度联动 */
    void setWebDetailTopMargin(boolean hasVideo) {
        ViewGroup.LayoutParams lp = webDetail.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) lp;
        int videoHeight = flVideoTop != null && flVideoTop.getLayoutParams() != null
                ? flVideoTop.getLayoutParams().height : 0;
        flParams.topMargin = hasVideo ? videoHeight : 0;
        webDetail.setLayoutParams(flParams);
    }

    /** 释放顶部视频播放器 */
    void releaseVideoPlayer() {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (pvVideo != null) {
            // setPlayer(null) 确保旧画面不显示
            pvVideo.setPlayer(null);
        }
    }

    /** 切换静音 */
    void toggleTopVideoMute() {
        // The flag changes even when no player exists, so the next startTopVideo() starts with the
        // new volume.
        videoMuted = !videoMuted;
        if (videoPlayer != null) {
            videoPlayer.setVolume(videoMuted ? 0f : 1f);
        }
        ivVolumeToggle.setImageResource(videoMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
    }

    /** 从 HTML 响应中提取第一个 JSON 对象 */
    String extractJsonFromHtml(String html) {
        // Example: <p>{"data":[]}</p> becomes {"data":[]}, taken from the first "{" to the last
        // "}". A null or empty input gives "{}". Text without "{" is returned trimmed, and the
        // parser that receives it then fails.
        if (TextUtils.isEmpty(html)) return "{}";
        // 如果已经是纯 JSON，直接返回
        html = html.trim();
        if (html.startsWith("{")) {
            return html;
        }
        // 从 HTML 中提取 JSON 对象
        int start = html.indexOf("{");
        if (start < 0) return html;
        int end = html.lastIndexOf("}");
        if (end > start) {
            end += 1;
            return html.substring(start, end);
        }
        return html;
    }

    /**
     * The action depends on pageState. On the device list, the item's keyid is a product keyvalue.
     * The voice sentinel opens VoiceCommandActivity. Any other item fetches its detail page.
     */
    void onItemClick(InstructionItem item) {
        if (pageState == ProductPageMode.DEVICE_LIST) {
            // 从设备列表进入产品页
            loadInstructionList(item.getKeyid());
            return;
        }
        if (LOCAL_VOICE_CMD_KEYID.equals(item.getKeyid())) {
            String lpKv = voiceProductForKeyvalue(currentKeyvalue);
            Intent i = new Intent(this, VoiceCommandActivity.class);
            i.putExtra("extra_product",
                    lpKv != null ? lpKv : "glasses");
            startActivity(i);
            return;
        }
        // DETAIL is set before the response arrives, so pressing back while it loads already
        // returns to the item list.
        pageState = ProductPageMode.DETAIL;
        progressLoading.setVisibility(android.view.View.VISIBLE);

        String url = DETAIL_API_PREFIX + item.getKeyid();
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressLoading.setVisibility(android.view.View.GONE);
                    Toast.makeText(InstructionListActivity.this,
                            "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Read on the OkHttp worker thread, because string() blocks.
                String body = response.body() != null ? response.body().string() : "";
                Log.d("InstructionList", "说明书详情: " + body);
                runOnUiThread(() -> {
                    progressLoading.setVisibility(android.view.View.GONE);
                    // Back pressed before the page came: the list stays shown.
                    if (pageState != ProductPageMode.DETAIL) return;
                    String title = item.getName() != null ? item.getName() : "说明书";

                    // 去掉服务器 JSON 外层的 HTML 包裹，并修复缺少引号的字段
                    String jsonStr = fixMalformedJson(extractJsonFromHtml(body));
                    String detailMp4;
                    try {
                        // The text is parsed a second time further down. If this parse fails, the
                        // regex fallback still finds a top-level or nested "mp4" string.
                        JsonObject obj = JsonParser.parseString(jsonStr).getAsJsonObject();
                        // 提取视频 URL 用于顶部视频框
                        detailMp4 = extractMp4Url(obj);
                    } catch (Exception ignore) {
                        // JSON 损坏时直接用正则提取
                        detailMp4 = extractMp4Raw(jsonStr);
                    }

                    // 从 JSON 的 text 字段提取说明书正文（如 {"text":"&lt;h2&gt;...&lt;/h2&gt;"}），解码后嵌入 WebView
                    String embeddedContent = jsonStr;
                    try {
                        JsonObject obj = JsonParser.parseString(jsonStr).getAsJsonObject();
                        for (String key : obj.keySet()) {
                            if ("text".equals(key)) {
                                // getAsString() throws for a JSON null or a non-primitive value,
                                // and that exception sends control to the regex fallback below.
                                String text = obj.get(key).getAsString();
                                if (text != null && !text.isEmpty()) {
                                    embeddedContent = decodeHtmlEntities(text);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignore) {
                        // 直接解析失败，尝试正则提取 text 字段
                        Pattern textPat = Pattern.compile("\"text\"\\s*:\\s*\"([^\"]*)\"");
                        Matcher m = textPat.matcher(jsonStr);
                        if (m.find()) {
                            embeddedContent = decodeHtmlEntities(m.group(1));
                        }
                    }
                    // Runs before extractImageUrls(), so video links are already video tags when
                    // images are collected for preloading.
                    embeddedContent = convertVideoImgToVideo(embeddedContent);

                    // 设置顶部视频区（如果有）
                    setupTopVideo(normalizeMp4Url(detailMp4));
                    // 加载内容到 WebView
                    webDetail.setVisibility(android.view.View.VISIBLE);
                    // The base URL lets relative image and video paths in the body resolve against
                    // the server, and the resulting absolute image URLs then pass through
                    // shouldInterceptRequest.
                    webDetail.loadDataWithBaseURL(
                            "https://www.manuals.example",
                            wrapHtmlContent(title, embeddedContent),
                            "text/html",
                            "UTF-8",
                            null);

                    tvTitle.setText(title);
                    rvInstructionList.setVisibility(android.view.View.GONE);
                    tvEmpty.setVisibility(android.view.View.GONE);
                    // 预加载说明书HTML中的图片
                    List<String> imageUrls = extractImageUrls(embeddedContent);
                    if (!imageUrls.isEmpty()) {
                        preloadImages(imageUrls);
                    }
                });
            }
        });
    }

    /**
     * Uses the same rules as the on-screen back button; only the final case hands over to the
     * system back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (customView != null) {
            webChromeClient.onHideCustomView();
        } else if (pageState == ProductPageMode.DETAIL) {
            releaseVideoPlayer();
            flVideoTop.setVisibility(android.view.View.GONE);
            setWebDetailTopMargin(false); // WebView占满全屏
            webDetail.setVisibility(android.view.View.GONE);
            rvInstructionList.setVisibility(android.view.View.VISIBLE);
            tvTitle.setText(currentKeyvalue != null ? urlDecode(currentKeyvalue) + "说明书" : "AI眼镜说明书");
            pageState = ProductPageMode.ITEM_LIST;
        } else if (pageState == ProductPageMode.ITEM_LIST
                && getIntent().getBooleanExtra(EXTRA_SHOW_ALL, false)) {
            showDeviceList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces items with ALL_DEVICES and leaves currentKeyvalue unchanged, so the previous
     * product is kept until another device is chosen.
     */
    private void showDeviceList() {
        pageState = ProductPageMode.DEVICE_LIST;
        tvTitle.setText("操作说明书");
        webDetail.setVisibility(android.view.View.GONE);
        rvInstructionList.setVisibility(android.view.View.VISIBLE);
        progressLoading.setVisibility(android.view.View.GONE);
        tvEmpty.setVisibility(android.view.View.GONE);
        items.clear();
        for (InstructionItem dev : ALL_DEVICES) {
            items.add(dev);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * URLDecoder also turns "+" into a space, for example "a+b%20c" becomes "a b c". Input with a
     * malformed % sequence makes decode() throw IllegalArgumentException, which is not caught
     * here.
     */
    private String urlDecode(String s) {
        if (s == null) return "";
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** 根据产品页 keyvalue，返回该产品对应的语音指令产品标识（非语音类产品返回 null） */
    private String voiceProductForKeyvalue(String kv) {
        if (KEYVALUE_GLASSES.equals(kv)) return "glasses";
        if (KEYVALUE_EYE.equals(kv)) return "eye";
        if (KEYVALUE_BUCKET.equals(kv)) return "bucket";
        return null;
    }

    /** 语音类产品在列表末尾追加语音指令参考条目 */
    void maybeAppendVoiceCmdItem() {
        // Adds one entry per call, so callers clear items or fill it fresh first; otherwise the
        // entry would appear twice.
        if (voiceProductForKeyvalue(currentKeyvalue) != null) {
            items.add(new InstructionItem(LOCAL_VOICE_CMD_KEYID, "语音指令参考"));
        }
    }

    /** 说明书条目 */
    public static class InstructionItem {
        @SerializedName("keyid") private String keyid;
        @SerializedName("name") private String name;

        public InstructionItem() {}

        public InstructionItem(String keyid, String name) {
            this.keyid = keyid;
            this.name = name;
        }

        public final String getKeyid() { return keyid; }
        public final String getName() { return name; }
    }

    /** 列表适配器 */
    public static class InstructionAdapter extends RecyclerView.Adapter<InstructionAdapter.ViewHolder> {

        private final List<InstructionItem> items;
        final OnItemClickListener listener;

        public interface OnItemClickListener {
            void onItemSelected(InstructionItem item);
        }

        public InstructionAdapter(List<InstructionItem> items, OnItemClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            android.view.View view = android.view.LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_instruction, parent, false);
            ViewHolder holder = new ViewHolder(view);
            // The name view is looked up once per holder here, so onBindViewHolder only sets the
            // text and listener.
            holder.tvName = view.findViewById(R.id.tv_name);
            return holder;
        }

        @Override
        public final void onBindViewHolder(ViewHolder holder, int position) {
            InstructionItem item = items.get(position);
            holder.tvName.setText(item.getName());
            // The lambda captures the item bound at this moment; a new listener is set every time
            // the holder is bound again.
            holder.itemView.setOnClickListener(v -> listener.onItemSelected(item));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            public ViewHolder(android.view.View itemView) { super(itemView); }
        }
    }

    /**
     * shutdown() lets queued preload tasks finish but accepts no new ones. The player and WebView
     * are released before super.onDestroy().
     */
    @Override
    public void onDestroy() {
        releaseVideoPlayer();
        if (imagePreloadExecutor != null) {
            imagePreloadExecutor.shutdown();
        }
        if (webDetail != null) {
            try {
                webDetail.destroy();
            } catch (Exception e) {
                Log.e("InstructionList", "WebView销毁失败: " + e.getMessage());
            }
        }
        super.onDestroy();
    }
}
