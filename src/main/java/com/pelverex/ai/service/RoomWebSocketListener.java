package com.pelverex.ai.service;

/**
 * WebSocket房间连接监听和消息接口
 * 定义了WebSocket连接状态、消息接收和房间事件的回调方法
 */
 public interface RoomWebSocketListener {
    /**
     * WebSocket连接成功时调用
     */
    void onConnected();

    /**
     * WebSocket连接断开时调用
     */
    void onDisconnected4();

    /**
     * WebSocket发生错误时调用
     *
     * @param error 错误信息
     */
    void onError(String error);

    /**
     * 转写消息回调
     * 当收到语音转写结果时调用
     *
     * @param fromUserId  发送者用户ID
     * @param text        原文
     * @param translation 翻译文本
     */
     void onTranscript(String fromUserId, String text, String translation);

    /**
     * 聊天消息回调
     * 当收到聊天消息时调用
     *
     * @param fromUserId     发送者用户ID
     * @param content        消息内容
     * @param targetLanguage 目标语言
     */
     void onChatMessage(String fromUserId, String content, String targetLanguage);

    /**
     * 成员加入房间回调
     *
     * @param userId 加入房间的用户ID
     */
     void onMemberJoined(String userId);

    /**
     * 成员离开房间回调
     *
     * @param userId 离开房间的用户ID
     */
     void onMemberLeft(String userId);

    /**
     * 房间销毁回调
     *
     * @param roomId 房间ID
     * @param reason 销毁原因
     */
     void onRoomDestroyed(String roomId, String reason);

    /**
     * 房间状态消息回调
     *
     * @param statusMessage 状态消息内容
     */
     void onRoomStatus(String statusMessage);
}
