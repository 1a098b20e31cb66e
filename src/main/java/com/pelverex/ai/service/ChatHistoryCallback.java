/*
 * Handles the result of a chat history request: parses the JSON into ChatMessage objects, marks
 * each one as delivered, and posts the list to the service's main handler.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.ChatMessage;

import java.lang.reflect.Type;
import java.util.List;

public final class ChatHistoryCallback implements ResultCallback4 {

    public final KefuChatService kefuChatService;

    public ChatHistoryCallback(KefuChatService kefuChatService) {
        this.kefuChatService = kefuChatService;
    }

    @Override
    public final void onSuccess(Object resultData) {
        String json = (String) resultData;
        Type listType = new TypeToken<List<ChatMessage>>() {}.getType();
        List<ChatMessage> messages = KefuChatService.GSON.fromJson(json, listType);
        KefuChatService service = kefuChatService;
        service.logger.info("KefuChatService", "历史消息加载成功 数量=" + messages.size());
        for (ChatMessage message : messages) {
            message.setPending(false);
            message.setStatus(1);
        }
        service.mainHandler.post(new CallbackDispatcher(this, 7, messages));
    }

    @Override
    public final void onError(String detail) {
        kefuChatService.logger.error("KefuChatService", "加载历史失败: " + detail);
    }
}
