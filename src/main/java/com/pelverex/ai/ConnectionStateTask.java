/*
 * Reports WebSocket listener events on CustomerServiceActivity, with mode choosing the case. Mode
 * 0 shows a disconnected status. Mode 1 shows connected, replays the locally stored conversation,
 * and requests server history when a user id is set. Any other mode shows a failure status and
 * adds a system message.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.service.KefuHistoryStore;

import java.util.ArrayList;

import okhttp3.Request;

public final class ConnectionStateTask implements Runnable {

    public final int mode;
    public final CustomerServiceSocketListener owner;

    public ConnectionStateTask(CustomerServiceSocketListener owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        CustomerServiceSocketListener owner = this.owner;
        switch (mode) {
            case 0:
                owner.activity.showStatus("连接断开");
                break;
            case 1:
                CustomerServiceActivity activity = owner.activity;
                activity.showStatus("已连接");
                // History is loaded under the activity's conversation key and handed to
                // TaskRunnable2 mode 27 on the UI thread.
                ArrayList history = KefuHistoryStore.loadMessages(activity, activity.conversationKey());
                activity.runOnUiThread(new TaskRunnable2(activity, 27, history));
                String str = activity.userId;
                // The server request is skipped for a null or empty userId; its reply goes to
                // CustomerServiceCallback mode 3.
                if (str != null && !str.isEmpty()) {
                    String url = "http://www.app-server.example:5000/api/ai-history?userId=" + activity.userId;
                    Log.d("CustomerService", "获取服务端历史: " + url);
                    activity.httpClient.newCall(new Request.Builder().url(url).get().build()).enqueue(new CustomerServiceCallback(activity, 3));
                }
                break;
            default:
                CustomerServiceActivity activity2 = owner.activity;
                activity2.showStatus("连接失败");
                CustomerServiceActivity.appendSystemMessage(activity2, "连接失败，请检查网络后重试。");
                break;
        }
    }
}
