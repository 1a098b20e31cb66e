/*
 * Handles OkHttp WebSocket callbacks for the customer-service screen. Text and binary frames both
 * go to onIncomingMessage. Open, closing, closed and failure events update the activity's
 * connected flag and, except for closing, post a ConnectionStateTask with a state index to the UI
 * thread, because these callbacks arrive on OkHttp threads. The activity's isSending flag acts as
 * a one-shot retry guard: the first failure sets it and reconnects, and any later failure reports
 * state 2.
 */
package com.pelverex.ai;

import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 客服页：WebSocket 生命周期与消息处理，WSS 失败时重试一次。
 */
public final class CustomerServiceSocketListener extends WebSocketListener {
    public final CustomerServiceActivity activity;

    public CustomerServiceSocketListener(CustomerServiceActivity activity) {
        this.activity = activity;
    }

    public final void onMessage(WebSocket webSocket, String text) {
        CustomerServiceActivity.handleIncomingMessage(this.activity, text);
    }

    public final void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are decoded as UTF-8 and then treated exactly like text frames.
        String text = bytes.utf8();
        if (text != null) {
            CustomerServiceActivity.handleIncomingMessage(this.activity, text);
        }
    }

    public final void onClosed(WebSocket webSocket, int code, String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("WebSocket 已关闭 code=");
        sb.append(code);
        sb.append(" reason=");
        sb.append(reason);
        Log.d("CustomerService", sb.toString());
        this.activity.connected = false;
        this.activity.runOnUiThread(new ConnectionStateTask(this, 0));
    }

    public final void onClosing(WebSocket webSocket, int code, String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("WebSocket 正在关闭 code=");
        sb.append(code);
        sb.append(" reason=");
        sb.append(reason);
        Log.d("CustomerService", sb.toString());
        // Closing only clears the flag; the UI update waits for onClosed.
        this.activity.connected = false;
    }

    public final void onOpen(WebSocket webSocket, Response response) {
        Log.d("CustomerService", "WebSocket 连接成功");
        this.activity.connected = true;
        this.activity.runOnUiThread(new ConnectionStateTask(this, 1));
    }

    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        String codeInfo = response != null ? " code=" + response.code() : "";
        Log.e("CustomerService", "WebSocket 连接失败: " + t.getMessage() + codeInfo);
        this.activity.connected = false;
        if (!this.activity.isSending) {
            this.activity.isSending = true;
            Log.d("CustomerService", "WSS 失败，重试连接");
            Request request = webSocket.request();
            // Reconnects with the same request and this listener, and replaces the activity's
            // socket so later sends use the new connection.
            this.activity.webSocket = this.activity.httpClient.newWebSocket(request, this);
            return;
        }
        this.activity.runOnUiThread(new ConnectionStateTask(this, 2));
    }
}
