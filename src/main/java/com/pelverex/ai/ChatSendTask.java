/*
 * Applies one change to a chat message on the customer service screen. Mode 0 marks the message as
 * sent and saves it to history, and any other mode appends it to the displayed list. The activity
 * and the message are fixed at construction, so each instance handles exactly one message.
 */
package com.pelverex.ai;

import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.service.KefuHistoryStore;

/* 客服聊天消息任务：更新发送状态，或追加显示消息 */
public final class ChatSendTask implements Runnable {
    public final int mode;
    public final CustomerServiceActivity activity;
    public final ChatMessage message;

    public ChatSendTask(CustomerServiceActivity customerServiceActivity, ChatMessage chatMessage, int i) {
        this.mode = i;
        this.activity = customerServiceActivity;
        this.message = chatMessage;
    }

    private final void appendPlainMessage() {
        ChatMessage chatMessage = this.message;
        CustomerServiceActivity customerServiceActivity = this.activity;
        int i = CustomerServiceActivity.MODE_DEFAULT;
        // The key is built from System.nanoTime(), so each call adds its own set entry rather than
        // one per message content.
        String key = "plain_" + System.nanoTime();
        if (customerServiceActivity.sentMessageIds.add(key)) {
            customerServiceActivity.appendMessage(chatMessage);
        }
    }

    private final void markSent() {
        ChatMessage chatMessage = this.message;
        CustomerServiceActivity customerServiceActivity = this.activity;
        int i = CustomerServiceActivity.MODE_DEFAULT;
        // Status 2 is set on the model before the adapter update, so the redrawn row and the saved
        // history both carry the delivered state.
        chatMessage.setStatus(2);
        chatMessage.setPending(false);
        customerServiceActivity.messageAdapter.updateSendStatus(chatMessage, 2);
        KefuHistoryStore.saveMessage(customerServiceActivity, customerServiceActivity.conversationKey(), chatMessage);
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                markSent();
                return;
            default:
                appendPlainMessage();
                return;
        }
    }
}
