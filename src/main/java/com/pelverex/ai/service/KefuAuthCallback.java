package com.pelverex.ai.service;

import com.pelverex.ai.model.KefuAuthResponse;

/**
 * 客服认证回调接口
 */
public interface KefuAuthCallback {
    /**
     * 认证成功回调
     *
     * @param signObj 认证响应对象
     */
    void onAuthSuccess(KefuAuthResponse signObj);

    /**
     * 认证失败回调
     *
     * @param errorMsg 错误信息描述
     */
    void onError(String errorMsg);
}
