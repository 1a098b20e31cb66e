/*
 * One row of the conversation list: title, last message, whether it shows the assistant icon,
 * unread count and the time text.
 */
package com.pelverex.ai;

public class ConversationItem {
    public final String title;
    public final String lastMessage;
    public final boolean showIcon;
    public int unreadCount;
    public final String timeText;
    /** 是否为「智能助手」（悦悦）会话 */
    public final boolean isYueyueChat;

    public ConversationItem(String title, String lastMessage, boolean showIcon, int unreadCount, String timeText) {
        this.title = title;
        this.lastMessage = lastMessage;
        this.showIcon = showIcon;
        this.unreadCount = unreadCount;
        this.timeText = timeText;
        this.isYueyueChat = showIcon;
    }
}
