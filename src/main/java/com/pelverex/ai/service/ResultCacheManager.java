/*
 * Keeps a small map of results in the result_cache preferences as one JSON string, each value a
 * TopicOutlineNode under a caller-built key such as buildCacheKey produces. Every public method
 * reloads the whole map with loadCacheMap, changes it and writes all of it back through
 * persistCacheMap, so there is no in-memory copy to keep in sync. saveResult adds entries and
 * evicts the oldest past 50. updateSummary and updateMindMapJson attach versioned data, and the
 * static getters reject data whose version marker is below the required value.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import androidx.recyclerview.widget.TextHelpers;

import logging.LogHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 同传结果缓存管理器
 * 使用 SharedPreferences 持久化存储同传结果
 */
public final class ResultCacheManager {
    /**
     * Shared by all instances and backed by a concurrent map so it can be changed from several
     * threads; here only removeActiveKey touches it.
     */
    public static final Set activeKeys = Collections.newSetFromMap(new ConcurrentHashMap());
    public final Gson gson;
    public final SharedPreferences prefs;

    static {
        Collections.newSetFromMap(new ConcurrentHashMap());
    }

    public ResultCacheManager(Context context) {
        this.prefs = context.getSharedPreferences("result_cache", 0);
        this.gson = new Gson();
    }

    public final Map loadCacheMap() {
        String json = this.prefs.getString("result_cache_map", "{}");
        // The Type from ResultCacheManager$1 tells Gson what to build; every cast elsewhere
        // assumes the values are TopicOutlineNode.
        java.lang.reflect.Type type = new ResultCacheManager$1(this).getType();
        Map map = (Map)this.gson.fromJson(json, type);
        // Falls back to an empty map if Gson yields null, so callers never get null.
        if (map == null) {
            map = new HashMap();
        }

        for (TopicOutlineNode topicOutlineNode : (Collection<TopicOutlineNode>) map.values()) {
        }

        return map;
    }

    public final void persistCacheMap(Map map) {
        String str = this.gson.toJson(map);
        // Writes the full map under the same key loadCacheMap reads, replacing every earlier
        // entry.
        TextHelpers.k(this.prefs, "result_cache_map", str);
    }

    public final void saveResult(String str, String str2, String str3, String str4) {
        Log.i("ResultCacheManager", "缓存结果: " + str2 + ", TaskId: " + str4);
        Map map = this.loadCacheMap();
        // New entries start with empty detail and source and with priority and level 0, so both
        // static getters return empty until updateSummary and updateMindMapJson run.
        TopicOutlineNode topicOutlineNode = new TopicOutlineNode();
        topicOutlineNode.id = str2;
        topicOutlineNode.label = str3;
        topicOutlineNode.timestamp = System.currentTimeMillis();
        topicOutlineNode.summary = str4;
        topicOutlineNode.detail = "";
        topicOutlineNode.source = "";
        topicOutlineNode.category = "";
        topicOutlineNode.priority = 0;
        topicOutlineNode.level = 0;
        TopicOutlineNode object = (TopicOutlineNode)map.get(str);
        // Only the category of an entry already at this key survives re-saving; its detail and
        // source are replaced by the fresh defaults.
        if (object != null && object.category != null) {
            topicOutlineNode.category = object.category;
        }

        map.put(str, topicOutlineNode);
        // Exactly one entry is evicted, the one with the smallest timestamp. Adding a new key to
        // 50 entries makes 51 and drops the oldest, while overwriting an existing key keeps 50 and
        // removes nothing.
        if (map.size() > 50) {
            String str5 = null;
            long l = Long.MAX_VALUE;
            Iterator iterator = map.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if (((TopicOutlineNode)entry.getValue()).timestamp < l) {
                    l = ((TopicOutlineNode)entry.getValue()).timestamp;
                    str5 = (String)entry.getKey();
                }
            }

            if (str5 != null) {
                map.remove(str5);
                Log.i("ResultCacheManager", "移除最旧缓存: " + str5);
            }
        }

        this.persistCacheMap(map);
        Log.i("ResultCacheManager", "结果缓存已保存，当前缓存数量: " + map.size());
    }

    public final void updateSummary(String key, String detail) {
        Map cacheMap = loadCacheMap();
        TopicOutlineNode node = (TopicOutlineNode) cacheMap.get(key);

        // A missing key is only logged; no entry is created.
        if (node == null) {
            LogHelper.logFailure("更新摘要缓存失败，未找到缓存结果: ", key, "ResultCacheManager");
            return;
        }

        node.detail = detail;
        node.priority = 8;  // 标记为新版本
        // Refreshing the timestamp also moves this entry to the back of the eviction order in
        // saveResult.
        node.timestamp = System.currentTimeMillis();
        persistCacheMap(cacheMap);
        Log.i("ResultCacheManager", "摘要缓存已更新(版本 8): " + key);
    }

    public final void updateMindMapJson(int version, String key, String json) {
        Map cacheMap = loadCacheMap();
        TopicOutlineNode node = (TopicOutlineNode) cacheMap.get(key);

        if (node == null) {
            LogHelper.logFailure("更新思维导图JSON失败，未找到缓存结果: ", key, "ResultCacheManager");
            return;
        }

        // A null json is stored as empty so that getMindMapJsonOrEmpty can call isEmpty; version
        // goes into level, which that getter requires to be at least 1.
        node.source = json == null ? "" : json;
        node.level = version;
        node.timestamp = System.currentTimeMillis();
        persistCacheMap(cacheMap);
        Log.i("ResultCacheManager", "豆包思维导图JSON缓存已更新: " + key + ", 提示词版本=" + version);
    }

    public final TopicOutlineNode getResult(String str) {
        TopicOutlineNode topicOutlineNode = (TopicOutlineNode)this.loadCacheMap().get(str);
        if (topicOutlineNode != null) {
            com.baidu.mapapi.map.f_2.x(new StringBuilder("找到缓存结果: ").append(topicOutlineNode.id).append(", TaskId: "), topicOutlineNode.summary, "ResultCacheManager");
        } else {
            Log.i("ResultCacheManager", "未找到缓存结果: " + str);
        }

        return topicOutlineNode;
    }

    /**
     * Null parts get placeholders: (null, "t1") gives "simultaneous:noroom:t1" and ("r1", null)
     * gives "simultaneous:r1:notask".
     */
    public static String buildCacheKey(String str, String str2) {
        String str3;
        if (str == null) {
            str3 = "noroom";
        } else {
            str3 = str;
        }

        String str4;
        if (str2 == null) {
            str4 = "notask";
        } else {
            str4 = str2;
        }

        return "simultaneous:" + str3 + ":" + str4;
    }

    public static void removeActiveKey(String str) {
        // Null and empty keys are ignored.
        if (str != null && !str.isEmpty()) {
            Set set = activeKeys;
            set.remove(str);
        }
    }

    public static String getSummaryOrEmpty(TopicOutlineNode topicOutlineNode) {
        // Returns detail only when it is non-empty and priority is at least 8, the value
        // updateSummary writes. Priority 7 is logged as outdated and yields empty. detail must be
        // non-null.
        if (topicOutlineNode.detail.isEmpty()) {
            return "";
        } else if (topicOutlineNode.priority < 8) {
            Log.i("ResultCacheManager", "摘要缓存版本过期(" + topicOutlineNode.priority + " < 8)，将重新生成");
            return "";
        } else {
            return topicOutlineNode.detail;
        }
    }

    public static String getMindMapJsonOrEmpty(TopicOutlineNode topicOutlineNode) {
        // Same rule for mind-map data: source is returned only when it is non-empty and level is
        // at least 1, so updateMindMapJson with version 0 still reads as empty.
        if (topicOutlineNode.source.isEmpty()) {
            return "";
        } else if (topicOutlineNode.level < 1) {
            Log.i("ResultCacheManager", "导图缓存版本过期(" + topicOutlineNode.level + " < 1)，将重新生成");
            return "";
        } else {
            return topicOutlineNode.source;
        }
    }

    public final HashMap getTitles(ArrayList arrayList) {
        HashMap map = new HashMap();
        if (arrayList.isEmpty()) {
            return map;
        } else {
            Map cacheMap;
            try {
                // A load failure is logged and gives an empty result, so every key counts as
                // having no title.
                cacheMap = loadCacheMap();
            } catch (Exception e) {
                TextHelpers.m(e, new StringBuilder("批量读取标题失败，按无标题处理: "), "ResultCacheManager");
                return map;
            }

            Iterator iterator = arrayList.iterator();

            while(iterator.hasNext()) {
                String str;
                if ((str = (String)iterator.next()) == null)
                    continue;
                // Null keys are skipped. Keys with no entry, or with a null or empty category, are
                // left out of the result rather than mapped to empty.
                String category = null;
                TopicOutlineNode node;
                if ((node = (TopicOutlineNode) cacheMap.get(str)) != null) {
                    category = node.category;
                }

                if (category != null) {
                    if (!category.isEmpty()) {
                        map.put(str, category);
                    }
                }
            }

            return map;
        }
    }


}
