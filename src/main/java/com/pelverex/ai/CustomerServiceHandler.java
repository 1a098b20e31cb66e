/*
 * Drives a customer-service screen as a single callback object, with the type field choosing
 * behaviour where one callback is shared. As an okhttp Callback it reads the agent-list reply,
 * passes it through the activity's extractJsonFromHtml, checks the code field, builds
 * CustomerServiceAgent objects and picks the first. As a KefuAuthCallback it reports auth success
 * or errors, and as a ChatMessageListener it resends messages. okhttp calls onResponse and
 * onFailure on a background thread, so every UI effect is posted through runOnUiThread. It goes as
 * a CustomerServiceErrorRunnable, ActivityTask or DispatchRunnable2 tagged with a number that the
 * runnable switches on.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.ChatAttachment;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.CustomerServiceAgent;
import com.pelverex.ai.model.KefuAuthResponse;
import com.pelverex.ai.service.KefuAuthCallback;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.ChatMessageListener;
import com.pelverex.ai.LogHelper;
import text.StringUtil;

public final class CustomerServiceHandler implements ChatMessageListener, Callback, KefuAuthCallback {
    /**
     * Selects the onError branch: 2 handles authentication errors, and any other value treats the
     * text as a server error.
     */
    public final int type;

    public final QuickCustomerServiceActivity activity;

    public CustomerServiceHandler(QuickCustomerServiceActivity quickCustomerServiceActivity, int i) {
        this.type = i;
        this.activity = quickCustomerServiceActivity;
    }

    @Override // app.adapter.ChatMessageListener
    public final void onMessageSelected(ChatMessage chatMessage) {
    }

    @Override // app.adapter.ChatMessageListener
    public final void onMessageResend(ChatMessage chatMessage) {
        // The message is set to status 0 and redrawn before sending. Its content then goes
        // straight to the chat service when connected, or to its queue otherwise. Either way it
        // ends as status 1, not pending, and is redrawn again.
        int i = QuickCustomerServiceActivity.DEFAULT_STATE;
        QuickCustomerServiceActivity quickCustomerServiceActivity = this.activity;
        chatMessage.setStatus(0);
        quickCustomerServiceActivity.messageAdapter.updateSendStatus(chatMessage, 0);
        if (quickCustomerServiceActivity.chatService.ready()) {
            quickCustomerServiceActivity.chatService.sendMessage(chatMessage.getConversationId(), chatMessage.getContent());
        } else {
            quickCustomerServiceActivity.chatService.sendRestMessage(chatMessage.getConversationId(), chatMessage.getContent());
        }
        chatMessage.setStatus(1);
        chatMessage.setPending(false);
        quickCustomerServiceActivity.messageAdapter.updateSendStatus(chatMessage, 1);
    }

    @Override // app.adapter.ChatMessageListener
    public final void onAttachmentOpened(ChatAttachment chatAttachment) {
    }

    @Override // app.adapter.ChatMessageListener
    public final void onMessageDeleted(ChatMessage chatMessage) {
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException iOException) {
        Log.e("QuickCustomerService", "获取客服列表失败: " + iOException.getMessage());
        // Code 3 falls to the default case of CustomerServiceErrorRunnable, which shows the
        // network-failure text.
        this.activity.runOnUiThread(new CustomerServiceErrorRunnable(this, 3));
    }

    @Override
    public final void onError(String str) {
        switch (this.type) {
            case 2:
                com.baidu.mapapi.map.f_2.v("认证失败: ", str, "QuickCustomerService");
                // Shorten long error texts before showing them
                if (str != null && str.length() > 100) {
                    // Only texts over 100 chars are touched. One mentioning HTTP 500 is replaced
                    // by a fixed retry hint, and any other is passed to StringUtil.appendSubstring
                    // with bounds 0 and 80 and an ellipsis.
                    if (str.contains("HTTP 500")) {
                        str = "客服服务暂时不可用，请稍后重试";
                    } else {
                        str = StringUtil.appendSubstring(0, 80, str, "...", new StringBuilder());
                    }
                }
                // ActivityTask code 17 carries the possibly shortened text to the UI; a null str
                // passes through unchanged.
                this.activity.runOnUiThread(new ActivityTask(this, 17, str));
                return;
            default:
                Log.e("QuickCustomerService", "服务端错误: " + str);
                // Every non-auth type logs and forwards the text unchanged as ActivityTask code
                // 19.
                this.activity.runOnUiThread(new ActivityTask(this, 19, str));
                return;
        }
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) throws IOException {
        QuickCustomerServiceActivity quickCustomerServiceActivity = this.activity;
        String strString;
        // A missing body is treated as empty text here instead of throwing.
        if (response.body() != null) {
            strString = response.body().string();
        } else {
            strString = "";
        }
        // Only the first 200 chars are logged, so a large reply does not flood the log.
        LogHelper.logAppended(new StringBuilder("客服列表响应前200字符: "),
                strString.length() > 200 ? strString.substring(0, 200) : strString, "QuickCustomerService");
        try {
            // Only the extracted text is parsed. Any exception from here to the end, including a
            // body that is not valid JSON, lands in the catch and shows error code 2.
            String jsonStringExtractJsonFromHtml = QuickCustomerServiceActivity.extractJsonFromHtml(quickCustomerServiceActivity, strString);
            Log.d("QuickCustomerService", "提取后JSON: " + (jsonStringExtractJsonFromHtml.length() > 200 ? jsonStringExtractJsonFromHtml.substring(0, 200) : jsonStringExtractJsonFromHtml));
            JSONObject jSONObject = new JSONObject(jsonStringExtractJsonFromHtml);
            String strOptString = jSONObject.optString("code", "");
            // Both "0" and "200" count as success. A missing code becomes "" and fails, showing
            // error code 0.
            if (!"0".equals(strOptString) && !"200".equals(strOptString)) {
                quickCustomerServiceActivity.runOnUiThread(new CustomerServiceErrorRunnable(this, 0));
                return;
            }
            // A missing or non-array value leaves the list empty, which reports no agent online
            // (code 1) rather than a parse error.
            JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("value");
            ArrayList arrayList = new ArrayList();
            if (jSONArrayOptJSONArray != null) {
                for (int i = 0; i < jSONArrayOptJSONArray.length(); i++) {
                    // getJSONObject throws if any element is not an object, which aborts the whole
                    // list into the catch.
                    JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.getJSONObject(i);
                    CustomerServiceAgent customerServiceAgent = new CustomerServiceAgent();
                    // The id and the name each fall back to a second key spelling when the first
                    // is absent or empty. For example, {"userid":"7"} still sets id 7.
                    String strOptString2 = jSONObjectOptJSONObject.optString("userId", "");
                    if (strOptString2.isEmpty()) {
                        strOptString2 = jSONObjectOptJSONObject.optString("userid", "");
                    }
                    customerServiceAgent.setUserid(strOptString2);
                    String strOptString3 = jSONObjectOptJSONObject.optString("name", "");
                    if (strOptString3.isEmpty()) {
                        strOptString3 = jSONObjectOptJSONObject.optString("userName", "");
                    }
                    customerServiceAgent.setName(strOptString3);
                    customerServiceAgent.setPic(jSONObjectOptJSONObject.optString("pic", ""));
                    customerServiceAgent.setInfo(jSONObjectOptJSONObject.optString("info", ""));
                    arrayList.add(customerServiceAgent);
                }
            }
            Log.d("QuickCustomerService", "获取到 " + arrayList.size() + " 个客服");
            if (arrayList.isEmpty()) {
                quickCustomerServiceActivity.runOnUiThread(new CustomerServiceErrorRunnable(this, 1));
                return;
            }
            // Only the first agent is used; its display name is sent to the UI as ActivityTask
            // code 16.
            CustomerServiceAgent customerServiceAgent2 = (CustomerServiceAgent) arrayList.get(0);
            String displayName = customerServiceAgent2.getDisplayName();
            Log.d("QuickCustomerService", "选择客服: " + displayName + " (id=" + customerServiceAgent2.getUserid() + ")");
            quickCustomerServiceActivity.runOnUiThread(new ActivityTask(this, 16, displayName));
        } catch (Exception e) {
            Log.e("QuickCustomerService", "解析客服列表失败: " + e.getMessage());
            quickCustomerServiceActivity.runOnUiThread(new CustomerServiceErrorRunnable(this, 2));
        }
    }

    @Override // com.pelverex.ai.service.KefuAuthCallback
    public final void onAuthSuccess(KefuAuthResponse kefuAuthResponse) {
        Log.d("QuickCustomerService", "认证成功: userId=" + kefuAuthResponse.getUserId());
        // The success path does not depend on type; it always posts DispatchRunnable2 code 24.
        this.activity.runOnUiThread(new DispatchRunnable2(this, 24));
    }
}
