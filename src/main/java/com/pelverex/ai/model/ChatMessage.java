/*
 * Support chat message, built by the create factories for outgoing customer messages or filled by
 * gson, which maps order_note to orderNote. status and isPending are local send state: every new
 * instance starts as sending and pending, and callers move it to sent or failed through the
 * setters. Role and type checks are exact, case-sensitive string comparisons against the
 * constants.
 */
package com.pelverex.ai.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服聊天消息
 */
public class ChatMessage {

    /**
     * Types are capitalised strings compared with equals, so a value of "text" matches none of
     * them.
     */
    public static final String TYPE_TEXT = "Text";
    public static final String TYPE_IMAGE = "Image";
    public static final String TYPE_VIDEO = "Video";
    public static final String TYPE_SYSTEM = "System";

    public static final String ROLE_CUSTOMER = "Customer";
    public static final String ROLE_AGENT = "Agent";

    /**
     * Values for status: sending, sent and failed.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_FAILED = 2;

    private int id;
    /**
     * An instance built without a type reports isText as true.
     */
    private String type = TYPE_TEXT;
    private String content;
    private int senderId;
    private String senderName;
    private String senderRole;
    private String sentAt;
    private String imageUrl;
    /**
     * Holds the on-device file for an image or a video message, until the remote URL is set with
     * setImageUrl or setVideoUrl.
     */
    private String localImagePath;
    private String videoUrl;
    /** WebSocket 消息 wsId */
    private String wsId;
    /** 所属会话 id */
    private int conversationId;
    /** 消息分类 */
    private String category;
    private List<ChatAttachment> attachments;
    /** 消息附带的 order_note 信息 */
    @SerializedName("order_note")
    private OrderNote orderNote;

    // 本地状态
    private int status = STATUS_SENDING;
    private boolean isPending = true;
    private boolean isRead;

    /**
     * Builds an outgoing customer text message with no id, conversation or send time; those are
     * set later or stay 0 and null.
     */
    public static ChatMessage createText(int senderId, String content, String senderName) {
        ChatMessage msg = new ChatMessage();
        msg.content = content;
        msg.type = TYPE_TEXT;
        msg.senderId = senderId;
        msg.senderName = senderName;
        msg.senderRole = ROLE_CUSTOMER;
        msg.status = STATUS_SENDING;
        msg.isPending = true;
        return msg;
    }

    /**
     * content gets a placeholder label so text-based displays have something to show; imageUrl
     * stays null until the upload result is set.
     */
    public static ChatMessage createImage(int senderId, String localPath, String senderName) {
        ChatMessage msg = new ChatMessage();
        msg.localImagePath = localPath;
        msg.content = "[图片]";
        msg.type = TYPE_IMAGE;
        msg.senderId = senderId;
        msg.senderName = senderName;
        msg.senderRole = ROLE_CUSTOMER;
        msg.status = STATUS_SENDING;
        msg.isPending = true;
        return msg;
    }

    /**
     * The same as createImage, except the type is Video. The local file path goes into
     * localImagePath, and videoUrl stays null.
     */
    public static ChatMessage createVideo(int senderId, String localPath, String senderName) {
        ChatMessage msg = new ChatMessage();
        msg.localImagePath = localPath;  // 用 localImagePath 存本地视频路径
        msg.content = "[视频]";
        msg.type = TYPE_VIDEO;
        msg.senderId = senderId;
        msg.senderName = senderName;
        msg.senderRole = ROLE_CUSTOMER;
        msg.status = STATUS_SENDING;
        msg.isPending = true;
        return msg;
    }

    public String getContent() { return content; }
    public String getImageUrl() { return imageUrl; }

    public String getLocalImagePath() { return localImagePath; }
    public String getSenderName() { return senderName; }
    public String getSentAt() { return sentAt; }
    public int getStatus() { return status; }
    public OrderNote getOrderNote() { return orderNote; }
    public String getWsId() { return wsId; }
    public String getVideoUrl() { return videoUrl; }

    /**
     * These depend on senderRole, while isSystem and the other is-checks depend on type, so a
     * message can be both a customer message and a system message. A null role makes both
     * isCustomer and isAgent false.
     */
    public boolean isCustomer() { return ROLE_CUSTOMER.equals(senderRole); }
    public boolean isAgent() { return ROLE_AGENT.equals(senderRole); }
    public boolean isSystem() { return TYPE_SYSTEM.equals(type); }
    public boolean isText() { return TYPE_TEXT.equals(type); }
    public boolean isImage() { return TYPE_IMAGE.equals(type); }
    public boolean isVideo() { return TYPE_VIDEO.equals(type); }
    public boolean isPending() { return isPending; }

    public void setPending(boolean pending) { isPending = pending; }
    public void setRead(boolean read) { isRead = read; }
    public void setStatus(int status) { this.status = status; }
    public void setContent(String content) { this.content = content; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setOrderNote(OrderNote orderNote) { this.orderNote = orderNote; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public void setSenderRole(String senderRole) { this.senderRole = senderRole; }
    public void setSentAt(String sentAt) { this.sentAt = sentAt; }
    public void setType(String type) { this.type = type; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public void setWsId(String wsId) { this.wsId = wsId; }

    public int getId() { return id; }
    public int getConversationId() { return conversationId; }
    public void setConversationId(int conversationId) { this.conversationId = conversationId; }
    public void setCategory(String category) { this.category = category; }
    public List<ChatAttachment> getAttachments() { return attachments; }
    /**
     * The list is stored by reference, and getAttachments returns that same list, or null if it
     * was never set.
     */
    public void setAttachments(ArrayList<ChatAttachment> attachments) { this.attachments = attachments; }
}
