/*
 * Passes a failure message to the bind callback's onBindFailed when run, usually from a posted
 * runnable.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.WeChatBindPhoneCallback;

/**
 * 向绑定回调报告失败信息；action 非 0 时加上“网络请求失败”前缀。
 */
public final class ErrorMessageRunnable implements Runnable {

    public final int action;
    public final WeChatBindPhoneCallback owner;
    public final String message;

    public ErrorMessageRunnable(WeChatBindPhoneCallback callback, String message, int action) {
        this.action = action;
        this.owner = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        WeChatBindPhoneCallback callback = owner;
        switch (action) {
            case 0:
                callback.onBindFailed(message);
                break;
            default:
                // Example: action 1 with message "timeout" reports "网络请求失败: timeout", while action
                // 0 passes "timeout" on unchanged.
                String info = "网络请求失败: " + message;
                callback.onBindFailed(info);
                break;
        }
    }
}
