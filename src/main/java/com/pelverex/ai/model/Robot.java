/*
 * Models an AI robot profile parsed from a server JSON object. fromJson reads each top-level key
 * with a fallback, appends tag strings in array order and hands the nested settings object to
 * RobotSettings.fromJson. Setters let callers change name, description, id, tags and settings
 * locally after parsing.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Robot {
    /**
     * The json argument must not be null, because this method has no null check and the first
     * optString call would throw. Missing string keys become "", and a missing or non-numeric
     * temperature becomes 0.8.
     */
    public static Robot fromJson(JSONObject json) {
        Robot robot = new Robot();
        robot.externalUserId = json.optString("external_user_id", "");
        robot.name = json.optString("name", "");
        robot.avatar = json.optString("avatar", "");
        robot.personalDesc = json.optString("personal_desc", "");
        robot.systemPrompt = json.optString("system_prompt", "");
        robot.greeting = json.optString("greeting", "");
        robot.temperature = json.optDouble("temperature", 0.8);
        robot.status = json.optString("status", "");
        JSONArray tags = json.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                // Entries are appended in array order, and a missing entry becomes the "" fallback
                // instead of being skipped. For example, tags ["a","b"] gives the list [a, b].
                robot.tags.add(tags.optString(i, ""));
            }
        }
        // RobotSettings.fromJson returns a default settings object when "settings" is absent, so
        // settings is never null right after parsing.
        robot.settings = RobotSettings.fromJson(json.optJSONObject("settings"));
        return robot;
    }

    private String avatar;
    private String externalUserId;
    private String greeting;
    private String name;
    private String personalDesc;
    private RobotSettings settings;
    private String status;
    private String systemPrompt;
    /**
     * Starts as an empty list so fromJson can append to it directly. setTags replaces the whole
     * list instead of copying into it.
     */
    private List<String> tags = new ArrayList<>();
    private double temperature;

    public final String getAvatar() {
        return avatar;
    }

    public final String getExternalUserId() {
        return externalUserId;
    }

    public final String getGreeting() {
        return greeting;
    }

    public final String getName() {
        return name;
    }

    public final String getPersonalDesc() {
        return personalDesc;
    }

    public final RobotSettings getSettings() {
        return settings;
    }

    public final String getSystemPrompt() {
        return systemPrompt;
    }

    /**
     * Returns the live list, so a caller that edits it changes this robot's tags.
     */
    public final List getTags() {
        return tags;
    }

    public final void setExternalUserId(String value) {
        externalUserId = value;
    }

    public final void setName(String value) {
        name = value;
    }

    public final void setPersonalDesc(String value) {
        personalDesc = value;
    }

    public final void setSettings(RobotSettings robotSettings) {
        settings = robotSettings;
    }

    public final void setTags(ArrayList tagList) {
        tags = tagList;
    }
}
