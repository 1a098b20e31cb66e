/*
 * Keeps up to 20 recent URLs, newest first, as a JSON list of TextHolder items in preferences
 * under "cached_urls". cacheUrl reads the list, drops an existing entry with the same text, puts
 * the new one at the front, trims the tail and writes the list back.
 */
package com.pelverex.ai.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import androidx.recyclerview.widget.TextHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * URL 缓存管理器
 * 使用 SharedPreferences 保存最近的 URL 链接
 */
public final class UrlCacheManager {
    public SharedPreferences prefs;
    public Gson gson;

    public final void cacheUrl(String url, String fileName, String simultaneousData) {
        Log.i("UrlCacheManager", "缓存URL: " + url + ", 文件名: " + fileName);
        String existingJson = this.prefs.getString("cached_urls", "[]");
        java.lang.reflect.Type type = new UrlCacheManager$1(this).getType();
        // A null result from Gson becomes an empty list, so the first call can proceed.
        List existingCache = (List)this.gson.fromJson(existingJson, type);
        if (existingCache == null) {
            existingCache = new ArrayList();
        }

        Iterator iterator = existingCache.iterator();

        while(iterator.hasNext()) {
            TextHolder existing = (TextHolder)iterator.next();
            // The list removal is followed at once by break, so the iterator never advances after
            // the change and no ConcurrentModificationException occurs; only the first duplicate
            // is removed.
            if (existing.text.equals(url)) {
                Log.i("UrlCacheManager", "URL已存在，更新缓存");
                existingCache.remove(existing);
                break;
            }
        }

        TextHolder holder = new TextHolder();
        holder.text = url;
        System.currentTimeMillis();
        try {
            Gson g = new Gson();
            JsonObject json = g.fromJson(simultaneousData, JsonObject.class);

            if (json != null && json.has("data")) {
                JsonObject data = json.getAsJsonObject("data");
                if (data.has("taskId")) {
                    data.get("taskId").getAsString();
                }
            }
        } catch (Exception e) {
            TextHelpers.m(e, new StringBuilder("提取taskId失败: "), "UrlCacheManager");
        }

        // With 20 cached URLs and a new one, the list reaches 21 and the last, oldest entry is
        // dropped. A repeated URL was already removed above, so it simply moves to the front.
        existingCache.add(0, holder);
        if (existingCache.size() > 20) {
            existingCache = existingCache.subList(0, 20);
        }

        String json = this.gson.toJson(existingCache);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        this.prefs.edit().putString("cached_urls", json).apply();
        Log.i("UrlCacheManager", "URL缓存已保存，当前数量: " + existingCache.size());
    }

}
