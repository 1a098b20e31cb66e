/*
 * Holds a robot's behaviour settings and converts them to and from JSON using the same seven keys,
 * so fromJson(toJson()) reproduces the values. The field initializers and the fromJson fallbacks
 * use identical defaults, so a missing key, a missing object and a new instance all agree. Keep
 * the two sets of defaults in step when changing either one.
 */
package com.pelverex.ai.model;

import org.json.JSONObject;

public class RobotSettings {
    public static RobotSettings fromJson(JSONObject json) {
        if (json == null) {
            // Returns defaults instead of null, so Robot.fromJson always gets a settings object.
            return new RobotSettings();
        }
        RobotSettings settings = new RobotSettings();
        // Each fallback here must match the field initializer below. Otherwise a key missing from
        // the JSON would give a different value from a freshly built instance.
        settings.autoReplyEnabled = json.optBoolean("auto_reply_enabled", true);
        settings.proactiveChatEnabled = json.optBoolean("proactive_chat_enabled", true);
        settings.dailyProactiveLimit = json.optInt("daily_proactive_limit", 3);
        settings.minMatchScore = json.optDouble("min_match_score", 0.0);
        settings.sleepStart = json.optInt("sleep_start", 23);
        settings.sleepEnd = json.optInt("sleep_end", 8);
        settings.maxChatTurns = json.optInt("max_chat_turns", 10);
        return settings;
    }

    private boolean autoReplyEnabled = true;
    private int dailyProactiveLimit = 3;
    private double minMatchScore = 0.0;
    private boolean proactiveChatEnabled = true;
    private int maxChatTurns = 10;
    private int sleepEnd = 8;
    private int sleepStart = 23;

    public final boolean isAutoReplyEnabled() {
        return autoReplyEnabled;
    }

    public final void setAutoReplyEnabled(boolean enabled) {
        autoReplyEnabled = enabled;
    }

    /**
     * Writes the same keys that fromJson reads. If put throws, which org.json does for a NaN or
     * infinite double such as a minMatchScore of NaN, an empty object is returned instead of a
     * partial one.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("auto_reply_enabled", autoReplyEnabled);
            json.put("proactive_chat_enabled", proactiveChatEnabled);
            json.put("daily_proactive_limit", dailyProactiveLimit);
            json.put("min_match_score", minMatchScore);
            json.put("sleep_start", sleepStart);
            json.put("sleep_end", sleepEnd);
            json.put("max_chat_turns", maxChatTurns);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
