/*
 * Read-only view of a support conversation, with getters for id, agent name and status only. The
 * status helpers compare the exact strings "Active", "Closed" and "Waiting", so any other value,
 * including null, makes all three false.
 */
package com.pelverex.ai.model;

/**
 * 客服对话
 */
public class ConversationDto {

    private int id;
    private int customerId;
    private String customerName;
    private String agentName;
    private Integer agentId;
    private String status;
    private String subject;
    private int unreadCount;
    private String createdAt;
    private String closedAt;
    private String assignedAt;

    public int getId() { return id; }
    public String getAgentName() { return agentName; }
    public String getStatus() { return status; }

    public boolean isActive() { return "Active".equals(status); }
    public boolean isClosed() { return "Closed".equals(status); }
    public boolean isWaiting() { return "Waiting".equals(status); }
}
