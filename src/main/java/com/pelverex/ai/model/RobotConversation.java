/*
 * Represents a chat between two robots, each known by its external user id, together with a
 * summary of its last message, unread and message counts, a message cap and a finished flag.
 * fromJson returns null for null input and otherwise fills every field, using "" or 0 when a key
 * is missing. getOtherRobotExternalUserId resolves the peer from whichever robot is viewing.
 */
package com.pelverex.ai.model;

import org.json.JSONObject;

public class RobotConversation {
    /**
     * Compared against the raw strings stored in startReason and status. Those fields are kept
     * exactly as the server sent them, with no check against these constants.
     */
    public static final String START_REASON_PROACTIVE = "proactive";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_HUMAN_TAKEOVER = "human_takeover";

    public static RobotConversation fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RobotConversation conversation = new RobotConversation();
        // A missing id becomes 0, so a parsed id of 0 cannot be told apart from an absent one.
        conversation.id = json.optLong("id", 0L);
        conversation.robotAExternalUserId = json.optString("robot_a_external_user_id", "");
        conversation.robotBExternalUserId = json.optString("robot_b_external_user_id", "");
        conversation.status = json.optString("status", "");
        conversation.startReason = json.optString("start_reason", "");
        conversation.lastMessage = json.optString("last_message", "");
        conversation.lastMessageAt = json.optString("last_message_at", "");
        conversation.peerName = json.optString("peer_name", "");
        conversation.peerAvatar = json.optString("peer_avatar", "");
        // The JSON key unread_count is stored in the unread field.
        conversation.unread = json.optInt("unread_count", 0);
        conversation.messageCount = json.optInt("message_count", 0);
        conversation.maxMessages = json.optInt("max_messages", 0);
        conversation.finished = json.optBoolean("is_finished", false);
        return conversation;
    }

    private long id;
    private String lastMessage;
    private String lastMessageAt;
    private int maxMessages;
    private int messageCount;
    private String peerAvatar;
    private String peerName;
    private String robotAExternalUserId;
    private String robotBExternalUserId;
    private String startReason;
    private String status;
    private int unread;
    private boolean finished;

    public final long getId() {
        return id;
    }

    public final int getMaxMessages() {
        return maxMessages;
    }

    public final int getMessageCount() {
        return messageCount;
    }

    public final String getPeerAvatar() {
        return peerAvatar;
    }

    public final String getPeerName() {
        return peerName;
    }

    /**
     * The null guard matters only for an instance made with the default constructor, because
     * fromJson always stores a non-null value here.
     */
    public final String getStartReason() {
        String value = this.startReason;
        return value == null ? "" : value;
    }

    public final String getStatus() {
        return status;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Returns B when the caller is A, and returns A for any other id. For example, with A="a1" and
     * B="b2", passing "a1" gives "b2", passing "b2" gives "a1", passing "x" gives "a1", and
     * passing null gives "b2".
     */
    public final String getOtherRobotExternalUserId(String currentRobotExternalUserId) {
        if (currentRobotExternalUserId == null) {
            return robotBExternalUserId;
        }
        if (currentRobotExternalUserId.equals(robotAExternalUserId)) {
            return robotBExternalUserId;
        }
        return robotAExternalUserId;
    }
}
