/*
 * WebSocket 断开处理器。App 在初始化全局消息监听时创建；处理器无状态，Activity 切换时无需更新上下文。
 */
package com.pelverex.ai.service;

public final class WebSocketDisconnectHandler {
}
