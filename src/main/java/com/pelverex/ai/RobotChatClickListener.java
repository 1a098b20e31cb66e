/*
 * Click handler for RobotChatActivity, selected by an integer action code: 0 sends, 1 closes, 2
 * loads history, and any other code toggles human takeover of the conversation. The toggle sends a
 * JSON POST through RobotApi. Its result returns through a RobotChatCallback whose kind tells a
 * takeover apart from a release.
 */
package com.pelverex.ai;

import android.view.View;

import net.HttpCallbackAdapter;

import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.RelayHttp;

import okhttp3.MediaType;

import org.json.JSONObject;

public final class RobotChatClickListener implements View.OnClickListener {

    public final int action;

    public final RobotChatActivity activity;

    public RobotChatClickListener(RobotChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        RobotChatActivity activity = this.activity;

        switch (action) {
            case 0: {
                // onSendClick
                int defaultMode = RobotChatActivity.DEFAULT_MODE;
                activity.sendMessage();
                break;
            }
            case 1: {
                // onBackClick
                int defaultMode = RobotChatActivity.DEFAULT_MODE;
                activity.finish();
                break;
            }
            case 2: {
                // onLoadHistoryClick
                int defaultMode = RobotChatActivity.DEFAULT_MODE;
                activity.loadHistory();
                break;
            }
            default: {
                // onTakeoverClick
                if (activity.takeoverPending) {
                    break;
                }
                activity.takeoverPending = true;
                activity.refreshTakeoverUi();
                // A conversation under human takeover is released, otherwise it is taken over
                final boolean release = "human_takeover".equals(activity.conversationStatus);
                long sid = activity.conversationId;
                // Callback kind 3 handles the release reply and kind 2 the takeover reply, and
                // each request passes its own adapter code (26 and 25).
                RobotChatCallback cb = new RobotChatCallback(activity, release ? 3 : 2);
                MediaType jsonType = RobotApi.JSON_MEDIA_TYPE;
                if (release) {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("external_user_id", RelayHttp.getStoredToken(null));
                        RobotApi.sendRequest("https://api.example:5001/api/v1/assistant/robot-conversations/"
                                + sid + "/release", "POST", body.toString(), new HttpCallbackAdapter(cb, 26));
                    } catch (Exception e) {
                        // A failure while building the request goes to the same callback as a
                        // network error, so the pending state is handled in one place.
                        RobotApi.postError(cb, "构建恢复请求失败: " + e.getMessage());
                    }
                } else {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("external_user_id", RelayHttp.getStoredToken(null));
                        RobotApi.sendRequest("https://api.example:5001/api/v1/assistant/robot-conversations/"
                                + sid + "/takeover", "POST", body.toString(), new HttpCallbackAdapter(cb, 25));
                    } catch (Exception e) {
                        RobotApi.postError(cb, "构建停止请求失败: " + e.getMessage());
                    }
                }
                break;
            }
        }
    }
}
