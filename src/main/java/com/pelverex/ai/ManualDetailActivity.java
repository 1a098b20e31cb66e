/*
 * Shows a product manual fetched over HTTP. onCreate resolves the address from the intent, shows
 * the loading view and enqueues a GET whose response goes to DeviceEventDispatcher with this
 * activity. The static helpers turn markdown text and image arrays into plain strings and absolute
 * URLs. addTextView and addImageView append the resulting blocks to contentLayout, and showMessage
 * replaces everything with a single message. onDestroy cancels pendingRequest and closes
 * loadingDialog.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.BaseActivity;

import com.google.android.exoplayer2.ExoPlayer;

public class ManualDetailActivity extends BaseActivity {

    public static final String EXTRA_KEYVALUE = "extra_keyvalue";
    public static final String EXTRA_TITLE = "extra_title";
    /**
     * The title comes from EXTRA_TITLE. The address comes from EXTRA_MANUAL_URL when it is set,
     * otherwise it is built from EXTRA_KEYVALUE.
     */
    public static final String EXTRA_MANUAL_URL = "extra_manual_url";

    private static final String TAG = "ManualDetail";
    private static final String BASE_URL = "http://www.service.example:5000";
    public TextView titleView;
    public Dialog loadingDialog;
    public TextView messageView;
    public View loadingView;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public OkHttpClient httpClient;
    public ExoPlayer pendingRequest;
    private Call manualCall;
    /**
     * Matches markdown images such as ![alt](url): group 1 is the alt text and group 2 the
     * address.
     */
    public static final Pattern imagePattern = Pattern.compile("!\\[([^\\]]*)\\]\\(([^)]+)\\)");

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_detail);
        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_message_detail);
        loadingView = findViewById(R.id.ll_loading);
        com.pelverex.ai.util.AppUtils.styleProgressView(loadingView);
        scrollView = findViewById(R.id.scroll_view);
        contentLayout = findViewById(R.id.ll_content);
        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new ManualDetailClickListener(this, 0));

        httpClient = buildHttpClient();

        String keyvalue = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(keyvalue)) {
            titleView.setText(keyvalue);
        }
        // 优先使用完整的说明书地址，否则按 keyvalue 拼接接口地址
        String manualUrl = getIntent().getStringExtra(EXTRA_MANUAL_URL);
        if (!TextUtils.isEmpty(manualUrl)) {
            // Any value that starts with "http", including https, is kept as is. Anything else,
            // for example "/files/m.json", gets BASE_URL prefixed.
            if (!manualUrl.startsWith("http")) {
                manualUrl = BASE_URL + manualUrl;
            }
        } else {
            keyvalue = getIntent().getStringExtra(EXTRA_KEYVALUE);
            if (!TextUtils.isEmpty(keyvalue)) {
                manualUrl = BASE_URL + "/api/v1/rag/manual/" + keyvalue;
            }
        }

        // Both extras empty leaves no address; the message is shown and no request is made.
        if (TextUtils.isEmpty(manualUrl)) {
            showMessage("说明书地址为空");
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.GONE);
        Request request = new Request.Builder()
                .url(manualUrl)
                .get()
                .build();
        manualCall = httpClient.newCall(request);
        manualCall.enqueue(new DeviceEventDispatcher(this, 10));
    }

    /**
     * 从图片数组中提取 URL，去重保序。
     * 元素可以是纯字符串，或含 url/src 字段的对象；其他形态跳过。
     */
    public static ArrayList<String> parseImageUrls(JSONArray content) {
        // Order of first appearance is kept and repeats are skipped; an element that throws is
        // skipped too. Example: ["a", {"src":"b"}, "a", 5] gives [a, b]. Strings are trimmed, but
        // values taken from objects are not; "url" wins over "src".
        ArrayList<String> result = new ArrayList<>();
        if (content == null) return result;
        for (int i = 0; i < content.length(); i++) {
            try {
                Object item = content.get(i);
                String candidate = "";
                if (item instanceof String) {
                    candidate = ((String) item).trim();
                } else if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    candidate = obj.optString("url", obj.optString("src", ""));
                }
                if (!candidate.isEmpty() && !result.contains(candidate)) {
                    result.add(candidate);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }


    /**
     * Null becomes an empty string. Bold markers go first, so "## **Tips**" becomes "Tips". "-
     * item" becomes "• item", "[doc](x)" becomes "doc", and "1. step" becomes "· step".
     */
    public static String stripMarkdown(String text) {
        if (text == null) return "";
        return text
                .replaceAll("\\*\\*", "") // 去 ** 加粗
                .replaceAll("(?m)^#{1,6}\\s+", "") // 去 ## 标题
                .replaceAll("(?m)^\\s*[-*+]\\s+", "• ") // 列表换圆点
                .replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1") // [text](url) -> text
                .replaceAll("(?m)^\\s*\\d+\\.\\s+", "· ") // 有序列表压平
                .trim();
    }

    /**
     * 相对路径（以 '/' 开头）手拼 BASE_URL 前缀，否则原样返回。
     */
    public static String toAbsoluteUrl(String src) {
        // Null or empty is returned unchanged, http and https addresses stay as they are,
        // "/img/a.png" gets BASE_URL prefixed, and "img/a.png" is returned untouched.
        if (TextUtils.isEmpty(src)) return src;
        if (src.startsWith("http://") || src.startsWith("https://")) return src;
        if (src.startsWith("/")) return BASE_URL + src;
        return src;
    }

    public final void addTextView(String text) {
        // Empty blocks add no view, so blank paragraphs leave no gaps.
        if (TextUtils.isEmpty(text)) return;
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF333333);
        tv.setTextSize(16);
        tv.setLineSpacing(0, 1.4f);
        contentLayout.addView(tv);
    }

    public final void addImageView(String imageUrl) {
        View itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_manual_image, contentLayout, false);
        ImageView imageView = itemView.findViewById(R.id.iv_manual_image);
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_robot)
                .fitCenter()
                .into(imageView);
        // Each image item is clickable and passes its own URL to ManualMediaClickListener with
        // mode 0.
        itemView.setOnClickListener(new ManualMediaClickListener(this, imageUrl, 0));
        contentLayout.addView(itemView);
    }


    private OkHttpClient buildHttpClient() {
        // Connect timeout is 15 seconds and read timeout 30 seconds; redirects are followed.
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    public final void showMessage(String text) {
        // Hides both the loading view and the content, leaving the message as the only visible
        // part.
        loadingView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (manualCall != null) {
            manualCall.cancel();
            manualCall = null;
        }
        releaseResources();
    }

    public final void releaseResources() {
        // Clearing pendingRequest after release makes a repeated call do nothing.
        if (pendingRequest != null) {
            pendingRequest.release();
            pendingRequest = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
