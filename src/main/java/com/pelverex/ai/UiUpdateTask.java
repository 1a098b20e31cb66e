/*
 * A UI-thread task with untyped slots first, second, third and flag, whose meaning depends on
 * kind. Kind 0 finishes a customer-service media upload: it stores the uploaded URL on the
 * message, updates the list and history, sends it over the WebSocket and deletes the local file.
 * Kind 1 fills the friend list screen's two adapters, kind 2 forwards to MainActivity's WiFi
 * check, and any other kind applies a payment result to the wait-pay order list. Each constructor
 * fills the slots in the order its kind reads them.
 */
package com.pelverex.ai;

import app.adapter.MultiTypeAdapter;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.Order;

import app.dispatch2.MultiCallback;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.Callback;

import org.json.JSONObject;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final boolean flag;

    /**
     * Sets kind 1: friends goes to the friend adapter, groups to the group adapter, and hasError
     * decides the failure toast.
     */
    public UiUpdateTask(FriendListActivity activity, ArrayList friends,
                        ArrayList groups, boolean hasError) {
        this.kind = 1;
        this.first = activity;
        this.second = friends;
        this.third = groups;
        this.flag = hasError;
    }

    /**
     * The caller picks kind. Kind 0 expects a MultiCallback holding the activity, a ChatMessage
     * and the uploaded URL, with flag true for video; the payment kind expects an ActionHandler,
     * the paid Order and the text to show, with flag true on success.
     */
    public UiUpdateTask(Callback requestCallback, boolean shouldExit,
                        Object event, String params, int kind) {
        this.kind = kind;
        this.first = requestCallback;
        this.flag = shouldExit;
        this.second = event;
        this.third = params;
    }

    public UiUpdateTask(boolean isOnWifi, String ssid, ChatCallback callback, String authToken) {
        this.kind = 2;
        this.flag = isOnWifi;
        this.third = ssid;
        this.first = callback;
        this.second = authToken;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CustomerServiceActivity activity = (CustomerServiceActivity) ((MultiCallback) first).secondary;
                // The upload may finish after the screen has closed; returning here leaves the
                // adapter, store and socket of a finished activity untouched.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                ChatMessage message = (ChatMessage) second;
                String url = (String) third;
                // flag picks which media field gets the URL; content always gets it too, and the
                // message moves to status 1 and stops being pending.
                if (flag) {
                    message.setVideoUrl(url);
                } else {
                    message.setImageUrl(url);
                }
                message.setContent(url);
                message.setStatus(1);
                message.setPending(false);
                activity.messageAdapter.updateSendStatus(message, 1);
                com.pelverex.ai.service.KefuHistoryStore.updateMessage(activity, activity.conversationKey(), message);

                // Without an open socket the message is only saved locally, and the local file is
                // still deleted below.
                if (activity.webSocket != null) {
                    try {
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("type", message.isVideo() ? "video" : "image");
                        messageJson.put("id", message.getWsId());
                        messageJson.put("content", url);
                        messageJson.put("senderId", activity.userId);
                        messageJson.put("senderName", activity.userName);
                        messageJson.put("receiverId", activity.agent.getUserid());
                        messageJson.put("targetAgentId", activity.agent.getUserid());
                        messageJson.put("targetAgentName", activity.agent.getDisplayName());
                        messageJson.put("timestamp", message.getSentAt());
                        String jsonStr = messageJson.toString();
                        Log.d("CustomerService", "发送媒体: " + jsonStr);
                        activity.webSocket.send(jsonStr);
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("构建媒体消息JSON失败: "), "CustomerService");
                    }
                }

                // The local copy is removed whether or not the socket send happened or threw.
                File localFile = new File(message.getLocalImagePath());
                if (localFile.exists()) {
                    localFile.delete();
                }
                return;

            case 1:
                FriendListActivity friendListActivity = (FriendListActivity) first;
                // A null list becomes an empty one, so a missing half of the load clears that
                // adapter instead of keeping old rows.
                friendListActivity.friendAdapter.replaceItems((ArrayList) second != null ? (ArrayList) second : new ArrayList());
                MultiTypeAdapter groupList = friendListActivity.groupAdapter;
                ArrayList newGroups = (ArrayList) third != null ? (ArrayList) third : new ArrayList();
                // The group adapter's own items list is cleared and refilled in place, then
                // notifyDataSetChanged redraws it.
                ArrayList currentGroups = groupList.items;
                currentGroups.clear();
                currentGroups.addAll(newGroups);
                groupList.notifyDataSetChanged();

                if (flag) {
                    Toast.makeText(friendListActivity, "加载失败，请检查网络连接",
                            Toast.LENGTH_SHORT).show();
                }

                friendListActivity.refreshEmptyState();
                return;

            case 2:
                MainActivity.runWifiConnectedValidation(flag, (String) third, (ChatCallback) first, (String) second);
                return;

            default:
                WaitPayOrderActivity waitPayActivity = (WaitPayOrderActivity) ((ActionHandler) first).payload;
                boolean isPaymentSuccess = flag;
                String paymentMessage = (String) third;

                if (isPaymentSuccess) {
                    waitPayActivity.orders.remove((Order) second);
                    waitPayActivity.adapter.notifyDataSetChanged();
                    Toast.makeText(waitPayActivity, paymentMessage, Toast.LENGTH_SHORT).show();
                    // When the last order has been paid, UiTaskRunnable2 mode 9 is posted for the
                    // empty list.
                    if (waitPayActivity.orders.isEmpty()) {
                        waitPayActivity.runOnUiThread(new UiTaskRunnable2(waitPayActivity, 9));
                        return;
                    }
                } else {
                    Toast.makeText(waitPayActivity, paymentMessage, Toast.LENGTH_LONG).show();
                }
                return;
        }
    }
}
