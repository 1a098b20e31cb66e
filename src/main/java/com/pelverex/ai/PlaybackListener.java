/*
 * Runnable that reports the outcome of a customer-service connection step to
 * CustomerServiceActivity, which it reaches through the activity field of the owning
 * CustomerServiceCallback. Modes 0, 1 and the default report connection, list and parse failures
 * with a status line and a toast. Mode 2 reports that no agent is online, using a system message.
 * Mode 3, which the list constructor selects, starts the session.
 */
package com.pelverex.ai;

import android.widget.Toast;

import java.util.ArrayList;

import okhttp3.Request;

public final class PlaybackListener implements Runnable {
    public final int mode;
    public final CustomerServiceCallback owner;

    public PlaybackListener(CustomerServiceCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Passing a list always selects mode 3.
     */
    public PlaybackListener(CustomerServiceCallback owner, ArrayList list) {
        this.mode = 3;
        this.owner = owner;
    }

    @Override
    public final void run() {
        CustomerServiceActivity a;
        switch (this.mode) {
            case 0:
                a = owner.activity;
                a.showStatus("连接失败");
                Toast.makeText(a, "网络连接失败，请稍后重试", Toast.LENGTH_LONG).show();
                return;
            case 1:
                a = owner.activity;
                a.showStatus("获取失败");
                Toast.makeText(a, "获取客服列表失败", Toast.LENGTH_SHORT).show();
                return;
            case 2:
                a = owner.activity;
                a.showStatus("暂无在线客服");
                CustomerServiceActivity.appendSystemMessage(a, "当前暂无在线客服，请稍后再试。\n客服在线时间 9:00-18:00");
                return;
            case 3:
                a = owner.activity;
                // a.agent must already be set, since its name is read for the status text.
                a.showStatus("正在连接 " + a.agent.getDisplayName() + "...");
                // Opens the WebSocket first, then queues a GET for the online-agents endpoint; its
                // response goes to a new CustomerServiceCallback in mode 2.
                a.connectWebSocket();
                Request request = new Request.Builder().url("http://service.example:5000/api/online").get().build();
                a.httpClient.newCall(request).enqueue(new CustomerServiceCallback(a, 2));
                return;
            default:
                a = owner.activity;
                a.showStatus("解析失败");
                Toast.makeText(a, "数据解析失败，请重试", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
