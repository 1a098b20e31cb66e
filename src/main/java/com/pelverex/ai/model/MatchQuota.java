/*
 * Daily match quota, parsed by fromJson with a fallback for every missing key. isExhausted checks
 * the remaining count.
 */
package com.pelverex.ai.model;

import org.json.JSONObject;

/**
 * 匹配额度信息
 */
public class MatchQuota {
    private String level = "normal";
    private String levelName = "普通";
    private int dailyLimit = 3;
    private int used = 0;
    private int remaining = 3;
    private int orderCount = 0;

    public static MatchQuota fromJson(JSONObject json) {
        MatchQuota q = new MatchQuota();
        q.level = json.optString("level", "normal");
        q.levelName = json.optString("level_name", "普通");
        q.dailyLimit = json.optInt("daily_limit", 3);
        q.used = json.optInt("used", 0);
        // Without "remaining", the count is derived from the limit and used, clamped at 0. For
        // example, daily_limit 5 and used 7 give max(0, -2) = 0.
        q.remaining = json.optInt("remaining", Math.max(0, q.dailyLimit - q.used));
        q.orderCount = json.optInt("order_count", 0);
        return q;
    }

    /**
     * A negative value from the server also counts as exhausted.
     */
    public boolean isExhausted() {
        return remaining <= 0;
    }

    public String getLevelName() {
        return levelName;
    }

    public int getRemaining() {
        return remaining;
    }
}
