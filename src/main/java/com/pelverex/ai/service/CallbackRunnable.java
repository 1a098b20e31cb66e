/*
 * A Runnable that reports a fixed result to a MatchListCallback. It exists so that result can be
 * posted to a handler.
 */
package com.pelverex.ai.service;

import java.util.ArrayList;

public final class CallbackRunnable implements Runnable {


    /** 回调接口 */
    public final androidx.appcompat.widget.MatchListCallback callback;

    /** 执行分支：0 回调空列表，其余回调失败 */
    public final int code;

    public CallbackRunnable(androidx.appcompat.widget.MatchListCallback hospital, int code) {
        this.code=code;
        this.callback = hospital;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                // Each run builds a new list, so callers never share one result list.
                ArrayList list = new ArrayList<>();
                callback.onSuccess(list);
                break;
            default:
                callback.onFailure("平台查询返回为空");
        }
    }
}
