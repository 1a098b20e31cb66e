/*
 * Receives the results of the robot chat screen's asynchronous requests and applies them to
 * RobotChatActivity, with one instance per request kind chosen by the action code. Codes 0 to 3
 * cover the takeover permission check, sending a message, and stopping and resuming AI auto reply;
 * any other code handles a full conversation load. The load path fills the title, AI flag, status,
 * avatar and message list, posts a read marker up to the newest message id and updates the message
 * counters. Every exit of the load path, success or failure, calls resumePendingLoad on the
 * activity.
 */
package com.pelverex.ai;

import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import app.ai.assist.ChatHelper;

import net.HttpCallbackAdapter;


import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotConversation;
import com.pelverex.ai.model.RobotMessage;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.RobotConversationState;

import java.util.ArrayList;

import app.adapter.ChatMessageAdapter;

import okhttp3.MediaType;

import org.json.JSONObject;

public final class RobotChatCallback implements ResultListener {
    public final int action;
    public final RobotChatActivity activity;

    public RobotChatCallback(RobotChatActivity robotChatActivity, int i) {
        this.action = i;
        this.activity = robotChatActivity;
    }

    @Override
    public final void onError2(final String error) {
        final RobotChatActivity activity;
        int action = this.action;
        final RobotChatActivity robotChatActivity = this.activity;
        switch (action) {
            case 0:
                // A failed check counts as takeover not allowed; the current status is applied
                // again so the UI reflects the new flag.
                robotChatActivity.takeoverAllowed = false;
                robotChatActivity.setConversationStatus(robotChatActivity.conversationStatus);
                return;
            case 1:
                int i = RobotChatActivity.REQUEST_LOAD;
                // After a failed send the typing indicator is stopped, the error shown and history
                // reloaded anyway.
                robotChatActivity.stopTyping();
                Toast.makeText(robotChatActivity, "发送失败: " + error, Toast.LENGTH_SHORT).show();
                robotChatActivity.loadHistory();
                return;
            case 2:
                // takeoverPending is cleared on both success and failure of codes 2 and 3, so the
                // takeover controls can be used again.
                robotChatActivity.takeoverPending = false;
                robotChatActivity.refreshTakeoverUi();
                Toast.makeText(robotChatActivity, "没能停止AI自动回复: " + error, Toast.LENGTH_SHORT).show();
                return;
            case 3:
                robotChatActivity.takeoverPending = false;
                robotChatActivity.refreshTakeoverUi();
                Toast.makeText(robotChatActivity, "没能恢复AI自动回复: " + error, Toast.LENGTH_SHORT).show();
                return;
            default:
                activity = this.activity;
                // The error is shown only while the activity is alive, but resumePendingLoad runs
                // either way.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    LogHelper.logError("加载会话失败: ", error, "RobotChat");
                    int i2 = RobotChatActivity.REQUEST_LOAD;
                    activity.showError(error);
                }
                RobotChatActivity.resumePendingLoad(activity);
                return;
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        int action = this.action;
        RobotChatActivity robotChatActivity = this.activity;
        switch (action) {
            case 0:
                // Any non-null Robot result means takeover is allowed; null counts the same as a
                // failure.
                robotChatActivity.takeoverAllowed = (Robot) obj != null;
                robotChatActivity.setConversationStatus(robotChatActivity.conversationStatus);
                return;
            case 1:
                int i = RobotChatActivity.REQUEST_LOAD;
                robotChatActivity.stopTyping();
                robotChatActivity.loadHistory();
                return;
            case 2:
                robotChatActivity.takeoverPending = false;
                // Codes 2 and 3 receive the new status string, apply it, then reload history.
                String str = (String) obj;
                robotChatActivity.setConversationStatus(str);
                robotChatActivity.loadHistory();
                return;
            case 3:
                robotChatActivity.takeoverPending = false;
                String str2 = (String) obj;
                robotChatActivity.setConversationStatus(str2);
                robotChatActivity.loadHistory();
                return;
            default:
                RobotConversationState robotConversationState = (RobotConversationState) obj;
                // When the activity is closing the result is dropped, but resumePendingLoad still
                // runs.
                if (robotChatActivity.isFinishing() || robotChatActivity.isDestroyed()) {
                    RobotChatActivity.resumePendingLoad(robotChatActivity);
                    return;
                }
                int i2 = RobotChatActivity.REQUEST_LOAD;
                if (robotConversationState == null) {
                    robotChatActivity.showError(null);
                    RobotChatActivity.resumePendingLoad(robotChatActivity);
                    return;
                }
                RobotConversation robotConversation = robotConversationState.conversation;
                if (robotConversation != null) {
                    // totalCount takes the conversation's maximum message count and
                    // conversationEnded its finished flag.
                    robotChatActivity.totalCount = robotConversation.getMaxMessages();
                    robotChatActivity.conversationEnded = robotConversationState.conversation.isFinished();
                    TextView textView = robotChatActivity.titleText;
                    RobotConversation robotConversation2 = robotConversationState.conversation;
                    String title;
                    // Title preference: the peerName held by the activity, then the conversation's
                    // peer name, then getTitleFor with the user id, then the fixed fallback text.
                    if (!TextUtils.isEmpty(robotChatActivity.peerName)) {
                        title = robotChatActivity.peerName;
                    } else if (!TextUtils.isEmpty(robotConversation2.getPeerName())) {
                        title = robotConversation2.getPeerName();
                    } else {
                        title = robotConversation2.getOtherRobotExternalUserId(robotChatActivity.userId);
                        if (TextUtils.isEmpty(title)) {
                            title = "会话";
                        }
                    }
                    textView.setText(title);
                    // AI counts as enabled only when the start reason is exactly proactive; the
                    // takeover UI is refreshed only when that flag changes.
                    boolean equals = "proactive".equals(robotConversationState.conversation.getStartReason());
                    if (robotChatActivity.aiEnabled != equals) {
                        robotChatActivity.aiEnabled = equals;
                        robotChatActivity.refreshTakeoverUi();
                    }
                    robotChatActivity.setConversationStatus(robotConversationState.conversation.getStatus());
                    ChatMessageAdapter chatHelper = robotChatActivity.messageAdapter;
                    String peerAvatar = robotConversationState.conversation.getPeerAvatar();
                    chatHelper.getClass();
                    // A null avatar becomes the empty string, and the adapter is refreshed only
                    // when the URL differs from the one it holds.
                    String str3 = peerAvatar != null ? peerAvatar : "";
                    if (!((String) chatHelper.avatarUrl).equals(str3)) {
                        chatHelper.avatarUrl = str3;
                        chatHelper.notifyDataSetChanged();
                    }
                }
                ArrayList arrayList = robotConversationState.messages;
                if (arrayList == null) {
                    robotChatActivity.showError(null);
                    RobotChatActivity.resumePendingLoad(robotChatActivity);
                    return;
                }
                // The adapter's own list is cleared and refilled in place rather than replaced,
                // then refreshed.
                robotChatActivity.historyLoaded = true;
                ChatMessageAdapter chatHelper2 = robotChatActivity.messageAdapter;
                ArrayList arrayList2 = (ArrayList) chatHelper2.items;
                arrayList2.clear();
                arrayList2.addAll(arrayList);
                chatHelper2.notifyDataSetChanged();
                // Finds the largest message id, skipping nulls; ids 3, 9 and 5 give 9, while 0
                // means no last_message_id is sent.
                long j = 0;
                for (RobotMessage robotMessage : (ArrayList<RobotMessage>) robotConversationState.messages) {
                    if (robotMessage != null && robotMessage.getId() > j) {
                        j = robotMessage.getId();
                    }
                }
                long j2 = robotChatActivity.conversationId;
                ChatHelper resultHandler = new ChatHelper(9);
                MediaType mediaType = RobotApi.JSON_MEDIA_TYPE;
                JSONObject jSONObject = new JSONObject();
                boolean requestBuilt = true;
                // The body carries the stored token as external_user_id; if building it throws,
                // the error goes to the ResultHandler and no request is sent.
                try {
                    jSONObject.put("external_user_id", RelayHttp.getStoredToken(robotChatActivity));
                    if (j > 0) {
                        jSONObject.put("last_message_id", j);
                    }
                } catch (Exception e) {
                    RobotApi.postError(resultHandler, "构造请求失败: " + e.getMessage());
                    requestBuilt = false;
                }
                // Marks the conversation as read up to the newest loaded message
                if (requestBuilt) {
                    final String str4 = "https://www.service.example:5001/api/v1/yueyue/robot-conversations/" + j2 + "/read";
                    RobotApi.sendRequest(str4, "POST", jSONObject.toString(), new HttpCallbackAdapter(resultHandler, 29));
                }
                RobotConversation robotConversation3 = robotConversationState.conversation;
                // The message count is the larger of the server's count and the loaded list size,
                // so 40 and 20 give 40; lastReplyTime is reset only when that count changes.
                int messageCount = Math.max(robotConversation3 == null ? 0 : robotConversation3.getMessageCount(), robotConversationState.messages.size());
                if (messageCount != robotChatActivity.latestMessageCount) {
                    robotChatActivity.latestMessageCount = messageCount;
                    robotChatActivity.lastReplyTime = SystemClock.elapsedRealtime();
                }
                robotChatActivity.currentIndex = messageCount;
                // View state 3 is used when the adapter is empty; otherwise state 0 is shown and
                // the list scrolled to the bottom.
                if (robotChatActivity.messageAdapter.getItemCount() == 0) {
                    robotChatActivity.showState(3);
                } else {
                    robotChatActivity.showState(0);
                    robotChatActivity.scrollToBottom();
                }
                robotChatActivity.refreshHeader();
                RobotChatActivity.resumePendingLoad(robotChatActivity);
                return;
        }
    }
}
