/*
 * Represents one message in a robot conversation, with sender and receiver ids, a sender type,
 * content, an AI-generated flag and a creation time. fromJson returns null for null input. The
 * setters let a message be built without JSON, in which case unset fields stay null or 0 instead
 * of the fromJson defaults.
 */
package com.pelverex.ai.model;

import org.json.JSONObject;

public class RobotMessage {
    /**
     * These are the values expected in senderType. Neither fromJson nor setSenderType rejects
     * other strings.
     */
    public static final String SENDER_TYPE_ROBOT = "robot";
    public static final String SENDER_TYPE_USER = "user";

    public static RobotMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RobotMessage message = new RobotMessage();
        message.id = json.optLong("id", 0L);
        message.conversationId = json.optLong("conversation_id", 0L);
        message.senderExternalUserId = json.optString("sender_external_user_id", "");
        message.receiverExternalUserId = json.optString("receiver_external_user_id", "");
        // A missing sender_type falls back to "robot", so such messages count as robot messages.
        message.senderType = json.optString("sender_type", "robot");
        message.content = json.optString("content", "");
        message.isAiGenerated = json.optBoolean("is_ai_generated", false);
        message.createdAt = json.optString("created_at", "");
        return message;
    }

    private String content;
    private long conversationId;
    private String createdAt;
    private long id;
    private boolean isAiGenerated;
    private String receiverExternalUserId;
    private String senderExternalUserId;
    private String senderType;

    public final String getContent() {
        return content;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final long getId() {
        return id;
    }

    public final String getSenderType() {
        return senderType;
    }

    /**
     * A null argument always returns false, even when the stored sender id is also null. For
     * example, a message whose sender is "u1" gives true for isSentBy("u1") and false for
     * isSentBy("u2").
     */
    public final boolean isSentBy(String externalUserId) {
        return externalUserId != null && externalUserId.equals(senderExternalUserId);
    }

    public final void setContent(String value) {
        content = value;
    }

    /**
     * Unlike the other setters, conversationId has no getter in this class.
     */
    public final void setConversationId(long value) {
        conversationId = value;
    }

    public final void setCreatedAt(String value) {
        createdAt = value;
    }

    public final void setSenderExternalUserId(String value) {
        senderExternalUserId = value;
    }

    public final void setSenderType(String value) {
        senderType = value;
    }
}
