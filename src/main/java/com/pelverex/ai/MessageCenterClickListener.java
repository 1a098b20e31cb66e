/*
 * Handles message-center clicks by type. 0 closes the activity, 1 marks all messages read on the
 * server, and any other value reloads the list when the tip is clickable. The mark-read request is
 * posted as JSON through RelayHttp's client. Its reply goes to a WorkerHolder, which is given the
 * request, a MessageCenterCallback and a CallbackDispatcher3 built around that callback.
 */
package com.pelverex.ai;

import android.view.View;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.RequestHelper;
import com.pelverex.ai.service.WorkerHolder;

public final class MessageCenterClickListener implements View.OnClickListener {
    public final int type;

    public final MessageCenterActivity activity;

    public MessageCenterClickListener(MessageCenterActivity messageCenterActivity, int i) {
        this.type = i;
        this.activity = messageCenterActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MessageCenterActivity messageCenterActivity = this.activity;
        switch (this.type) {
            case 0:
                int i = MessageCenterActivity.UNSET;
                messageCenterActivity.finish();
                break;
            case 1:
                int i2 = MessageCenterActivity.UNSET;
                MessageCenterCallback messageCenterCallback = new MessageCenterCallback(messageCenterActivity, 0);
                MediaType mediaType = RequestHelper.JSON_TYPE;
                // An empty stored token counts as not logged in. The callback then gets a
                // login-prompt error and no request is made.
                String storedToken = RelayHttp.getStoredToken(messageCenterActivity);
                if (!storedToken.isEmpty()) {
                    JSONObject jSONObject = new JSONObject();
                    // The key is a fixed literal and the value a String, so this put cannot throw
                    // and the empty catch never changes the body.
                    try {
                        jSONObject.put("external_user_id", storedToken);
                    } catch (Exception e) {
                    }
                    String string = jSONObject.toString();
                    CallbackDispatcher3 callbackDispatcher3 = new CallbackDispatcher3(messageCenterCallback, 2);
                    Request requestBuild = new Request.Builder().url("https://service.example:5001/api/v1/assistant/messages/read-all").post(RequestBody.create(string, RequestHelper.JSON_TYPE)).build();
                    RelayHttp.getClient().newCall(requestBuild).enqueue(new WorkerHolder(requestBuild, messageCenterCallback, callbackDispatcher3, 4, false));
                } else {
                    RequestHelper.postError(messageCenterCallback, "请先登录");
                }
                break;
            default:
                // Reloads with page 1 and flag true only while tipClickable is set; otherwise the
                // click does nothing.
                if (messageCenterActivity.tipClickable) {
                    messageCenterActivity.loadMessages(1, true);
                }
                return;
        }
    }
}
