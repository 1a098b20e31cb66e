/*
 * Receives a JSON message, streamed text chunks, and a completion signal.
 */
package com.pelverex.ai.service;

// AI消息回调接口
public interface ChatListener {
    void onMessage(String jsonData);
    void onChunk(String text);
    void onComplete();
}
