/*
 * Runnable that sets a customer-service chat message to status 2 with its pending flag on, then
 * pushes that state to the on-screen list and to the stored history of the activity held in
 * holder.secondary. Both kind values run the same steps.
 */
package com.pelverex.ai;

import com.pelverex.ai.model.ChatMessage;

import app.dispatch2.MultiCallback;

public final class ChatMessageSendTask implements Runnable {
    public final int kind;
    public final MultiCallback holder;
    public final ChatMessage message;

    public ChatMessageSendTask(MultiCallback holder, ChatMessage message, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChatMessage msg = message;
                // The message is changed before the adapter and the history store are told, so
                // both see status 2 and the pending flag.
                msg.setStatus(2);
                msg.setPending(true);
                com.pelverex.ai.CustomerServiceActivity activity = (com.pelverex.ai.CustomerServiceActivity) this.holder.secondary;
                activity.messageAdapter.updateSendStatus(msg, 2);
                com.pelverex.ai.service.KefuHistoryStore.updateMessage(activity, activity.conversationKey(), msg);
                return;
            default:
                ChatMessage msg2 = message;
                msg2.setStatus(2);
                msg2.setPending(true);
                com.pelverex.ai.CustomerServiceActivity activity2 = (com.pelverex.ai.CustomerServiceActivity) this.holder.secondary;
                activity2.messageAdapter.updateSendStatus(msg2, 2);
                com.pelverex.ai.service.KefuHistoryStore.updateMessage(activity2, activity2.conversationKey(), msg2);
                return;
        }
    }
}
