/*
 * Builds a notification-style message from JSON into public fields. Missing or JSON-null strings
 * fall back to defaults, and extras is kept as serialized JSON text.
 */
package com.pelverex.ai.model;

import org.json.JSONObject;

public class SystemMessage {
    public static SystemMessage fromJson(JSONObject json) {
        // The json argument must not be null, since it is read directly with no check.
        SystemMessage message = new SystemMessage();
        message.id = json.optLong("id", 0L);
        message.msgType = optStringOrDefault(json, "msg_type", "system");
        message.title = optStringOrDefault(json, "title", "");
        message.content = optStringOrDefault(json, "content", "");
        JSONObject extras = json.optJSONObject("extras");
        // Stores "{}" when extras is missing or is not a JSON object, so the field is always
        // parseable JSON text.
        message.extras = extras == null ? "{}" : extras.toString();
        message.read = json.optBoolean("is_read", false);
        message.publishedAt = optStringOrDefault(json, "published_at", "");
        message.createdAt = optStringOrDefault(json, "created_at", "");
        return message;
    }

    /**
     * Treats both a null result and the literal text "null" as missing. For example, {"title":
     * null} or {"title": "null"} gives "" instead of "null" for a fallback of "".
     */
    public static String optStringOrDefault(JSONObject json, String key, String fallback) {
        String value = json.optString(key, fallback);
        return value == null || "null".equals(value) ? fallback : value;
    }

    public long id;
    public String msgType = "system";
    public String title = "";
    public String content = "";
    public String extras = "{}";
    public boolean read;
    public String publishedAt = "";
    public String createdAt = "";
}
