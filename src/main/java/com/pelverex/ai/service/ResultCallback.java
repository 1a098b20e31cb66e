/*
 * Reports an outcome either as an arbitrary result object through onSuccess or as a message
 * through onError2.
 */
package com.pelverex.ai.service;

/**
 * 通用结果回调（成功/失败）
 */
public interface ResultCallback {
    void onSuccess(Object data);

    void onError2(String message);

}
