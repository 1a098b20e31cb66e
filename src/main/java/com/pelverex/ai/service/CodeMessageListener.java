package com.pelverex.ai.service;

/**
 * 消息结果监听器接口
 */
public interface CodeMessageListener {
    /**
     * 收到消息回调
     *
     * @param code   消息状态码
     * @param result 消息结果
     */
    void onResult(int code, String result);
}
