/*
 * Every getter calls getConfig with its own key and fallback. Lookup goes in order: the in-memory
 * cache, then the remote_ai_config preferences (only once appContext is set), then the fallback.
 * Empty strings count as missing at each stage. A non-empty preference value is copied into the
 * cache, and nothing here removes entries, so later preference changes stay hidden behind it.
 */
package com.pelverex.ai.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 远程模型/服务配置读取器。
 * <p>按 key 依次读取内存缓存、SharedPreferences（remote_ai_config），都没有时返回内置默认值。</p>
 */
public abstract class RemoteAiConfig {
    public static volatile Context appContext;
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /** 未设置 Context 时取 App 的，使之后的读取能查到 remote_ai_config 偏好 */
    public static void init() {
        if (appContext == null && com.pelverex.ai.service.App.getInstance() != null) {
            appContext = com.pelverex.ai.service.App.getInstance().getApplicationContext();
        }
    }

    /** AI 建议页 URL */
    public static String getAdviceUrl() {
        return getConfig("lowcode_ai_advice_url", "https://www.service-host.example/jy/go/phone.aspx?mbid=272&ituid=116");
    }

    /** 文本生成端点 ID。 */
    public static String getArkTextEndpoint() {
        return getConfig("ark_text_endpoint", "YOUR_ARK_TEXT_ENDPOINT_ID");
    }
    
    /** 文生图模型名称。 */
    public static String getImageModel() {
        return getConfig("image_model", "doubao-seed-2-1-pro-260915");
    }

    /** ARK 接口基础 URL。 */
    public static String getArkBaseUrl() {
        return getConfig("ark_base_url", "https://ark.cn-beijing.volces.com");
    }

    /** Spring2 服务基础 URL。 */
    public static String getSpring2BaseUrl() {
        return getConfig("spring2_base_url", "http://www.service-host.example:8090");
    }

    /**
     * 截断长文本（超过 120 个字符）用于日志输出。
     *
     * @param text 原文
     */
    public static String truncateForLog(String text) {
        // Example: a 150-character string becomes its first 120 characters plus "..." (123 total);
        // exactly 120 stays as it is.
        if (text.length() > 120) {
            return text.substring(0, 120) + "...";
        }
        return text;
    }

    public static String getConfig(String key, String fallback) {
        String cached = cache.get(key);
        if (cached != null && !cached.isEmpty()) return cached;
        // The volatile field is read once into a local, so the null check and the use see the same
        // Context.
        Context context = appContext;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("remote_ai_config", Context.MODE_PRIVATE);
            String val = sharedPreferences.getString(key, null);
            // Only non-empty values are cached, so a missing or empty preference is read again
            // from disk on every call.
            if (val != null && !val.isEmpty()) {
                cache.put(key, val);
                return val;
            }
        }
        return fallback;
    }

    public static void putTrimmedOptString(HashMap<String, String> params, JSONObject body, String bodyKey, String paramKey) {
        // A missing key yields "" through the default. After trimming, a blank value leaves params
        // untouched, keeping any entry already stored under paramKey.
        String v = body.optString(bodyKey, "").trim();
        if (!v.isEmpty()) params.put(paramKey, v);
    }
}
