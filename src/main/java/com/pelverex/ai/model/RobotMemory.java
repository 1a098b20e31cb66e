/*
 * Holds one stored memory of a robot, with a category, text content, an id and a creation time.
 * fromJson returns null for null input and fills missing keys with 0 or "". The setters change
 * category and content locally.
 */
package com.pelverex.ai.model;

import org.json.JSONObject;

public class RobotMemory {
    public static RobotMemory fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RobotMemory memory = new RobotMemory();
        memory.id = json.optLong("id", 0L);
        memory.category = json.optString("category", "");
        memory.content = json.optString("content", "");
        memory.createdAt = json.optString("created_at", "");
        return memory;
    }

    /**
     * The "" initializers mean a directly constructed instance returns "" instead of null until a
     * setter stores null.
     */
    private String category = "";
    private String content = "";
    private String createdAt = "";
    private long id;

    public final String getCategory() {
        return category;
    }

    public final String getContent() {
        return content;
    }

    public final long getId() {
        return id;
    }

    public final void setCategory(String value) {
        category = value;
    }

    public final void setContent(String value) {
        content = value;
    }
}
