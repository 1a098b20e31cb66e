/*
 * Shows and stores a chat message in CustomerServiceActivity at most once per message id. The work
 * only happens when sentMessageIds.add(messageId) returns true, which for a set means the id was
 * not seen before. That way a message arriving by more than one path is neither appended nor saved
 * twice. Both kinds do the same thing: append the message to the view, then save it with
 * KefuHistoryStore under the activity's conversationKey.
 */
package com.pelverex.ai;

public final class ChatMessageDispatchRunnable implements Runnable {
    public final int kind;
    public final com.pelverex.ai.CustomerServiceActivity activity;
    public final java.lang.String messageId;
    public final com.pelverex.ai.model.ChatMessage message;

    public ChatMessageDispatchRunnable(com.pelverex.ai.CustomerServiceActivity activity, java.lang.String messageId, com.pelverex.ai.model.ChatMessage message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.messageId = messageId;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                com.pelverex.ai.CustomerServiceActivity activity = this.activity;
                // The add is both the duplicate check and the record, so an id is marked as shown
                // before it is appended.
                if (activity.sentMessageIds.add(messageId)) {
                    com.pelverex.ai.model.ChatMessage msgToShow = this.message;
                    activity.appendMessage(msgToShow);
                    com.pelverex.ai.service.KefuHistoryStore.saveMessage(
                            activity, activity.conversationKey(), msgToShow);
                }
                return;
            default:
                com.pelverex.ai.CustomerServiceActivity activity2 = this.activity;
                if (activity2.sentMessageIds.add(messageId)) {
                    com.pelverex.ai.model.ChatMessage historyMsg = this.message;
                    activity2.appendMessage(historyMsg);
                    com.pelverex.ai.service.KefuHistoryStore.saveMessage(
                            activity2, activity2.conversationKey(), historyMsg);
                }
                return;
        }
    }
}
