/*
 * Runnable that the SignalR listener posts to the main handler. The one-argument constructor sets
 * kind 0, which announces a finished handshake. The two-argument constructor sets kind 1, used for
 * typing notices.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.QuickCustomerServiceTask;

public final class SignalRStateRunnable implements Runnable {
    public final SignalRWebSocketListener listener;
    public final int kind;

    public SignalRStateRunnable(SignalRWebSocketListener listener) {
        this.kind = 0;
        this.listener = listener;
    }

    public SignalRStateRunnable(SignalRWebSocketListener listener, String username) {
        this.kind = 1;
        // 用户正在输入指示
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // 连接成功
                CustomerServiceHandler handler = this.listener.connection.registerCallback;
                // Nothing happens unless a callback is registered on the connection. If one is, a
                // QuickCustomerServiceTask runs on the UI thread of the callback's activity.
                if (handler != null) {
                    Log.d("QuickCustomerService", "SignalR 已连接");
                    QuickCustomerServiceTask task = new QuickCustomerServiceTask(handler, 0);
                    handler.activity.runOnUiThread(task);
                }
                break;
            }
            default: {
                // 用户正在输入指示
                CustomerServiceHandler handler = this.listener.connection.registerCallback;
                break;
            }
        }
    }
}
