/*
 * Describes a candidate robot for matching, with a score, reply and proactive-chat flags, a
 * greeting, demographic fields and tags read from JSON. fromJson returns null for null input. The
 * auto-conversation id and auto-match status are never read from JSON and exist only through their
 * setters. The flag mutators only ever turn flags off, and the score mutator only resets it to 0.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RobotMatch {
    public static RobotMatch fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RobotMatch match = new RobotMatch();
        match.externalUserId = json.optString("external_user_id", "");
        match.name = json.optString("name", "");
        match.greeting = json.optString("greeting", "");
        match.score = json.optDouble("score", 0.0);
        match.autoReplyEnabled = json.optBoolean("auto_reply_enabled", false);
        match.proactiveChatEnabled = json.optBoolean("proactive_chat_enabled", false);
        // Unlike the other flags, has_robot defaults to true when the key is missing, which
        // matches the field initializer below.
        match.hasRobot = json.optBoolean("has_robot", true);
        match.gender = json.optString("gender", "");
        match.city = json.optString("city", "");
        match.identity = json.optString("identity", "");
        JSONArray tags = json.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                // Empty or missing entries are kept as "", unlike UserProfile.fromJson, which
                // drops them.
                match.tags.add(tags.optString(i, ""));
            }
        }
        return match;
    }

    private boolean autoReplyEnabled;
    /**
     * These two fields stay 0 and "" until setAutoConversationId and setAutoMatchStatus are
     * called.
     */
    private long autoConversationId = 0L;
    private String autoMatchStatus = "";
    /**
     * city, gender and identity start as "", so an instance built without fromJson returns "" for
     * them, while externalUserId, name and greeting stay null.
     */
    private String city = "";
    private String externalUserId;
    private String gender = "";
    private boolean hasRobot = true;
    private String greeting;
    private String identity = "";
    private String name;
    private boolean proactiveChatEnabled;
    private double score;
    private List<String> tags = new ArrayList<>();

    public final long getAutoConversationId() {
        return autoConversationId;
    }

    public final String getAutoMatchStatus() {
        return autoMatchStatus;
    }

    public final String getCity() {
        return city;
    }

    public final String getExternalUserId() {
        return externalUserId;
    }

    public final String getGender() {
        return gender;
    }

    public final String getGreeting() {
        return greeting;
    }

    public final String getIdentity() {
        return identity;
    }

    public final String getName() {
        return name;
    }

    public final double getScore() {
        return score;
    }

    /**
     * Returns the live list, so edits through it change this match's tags.
     */
    public final List getTags() {
        return tags;
    }

    public final boolean isHasRobot() {
        return hasRobot;
    }

    public final boolean isAutoReplyEnabled() {
        return autoReplyEnabled;
    }

    public final void setAutoConversationId(long conversationId) {
        autoConversationId = conversationId;
    }

    public final void setAutoMatchStatus(String value) {
        autoMatchStatus = value;
    }

    /**
     * There is no matching method that sets this flag back to true. Once it is off, only a fresh
     * fromJson can restore it.
     */
    public final void disableAutoReply() {
        autoReplyEnabled = false;
    }

    public final void setCity(String value) {
        city = value;
    }

    public final void setExternalUserId(String value) {
        externalUserId = value;
    }

    public final void setGender(String value) {
        gender = value;
    }

    public final void clearHasRobot() {
        hasRobot = false;
    }

    public final void setName(String value) {
        name = value;
    }

    public final void disableProactiveChat() {
        proactiveChatEnabled = false;
    }

    public final void resetScore() {
        score = 0.0;
    }

    /**
     * Replaces the list reference. Later edits to the passed list show through getTags.
     */
    public final void setTags(ArrayList tagList) {
        tags = tagList;
    }
}
