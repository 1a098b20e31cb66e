/*
 * Routes JPush callbacks: alias results and registration go to PushAliasManager, and arrivals are
 * only logged. Tapping a notification opens MessageCenterActivity, passing the msg_id from the
 * notification extras when one is present.
 */
package com.pelverex.ai.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.MessageCenterActivity;

import org.json.JSONObject;

/**
 * 极光推送回调：别名操作结果、注册、通知到达与点击。
 */
public class ZyPushReceiver extends JPushMessageReceiver {

    private static final String TAG = "ZyPush";

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        if (jPushMessage == null) {
            return;
        }
        PushAliasManager.onAliasResult(context, jPushMessage.getErrorCode(), jPushMessage.getAlias());
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.i(TAG, "通知到达");
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        // A null message or unusable extras gives 0, and only positive IDs are attached, so in
        // that case the message center opens without a target.
        long msgId = message != null ? parseMsgId(message.notificationExtras) : 0L;
        Intent intent = new Intent(context, MessageCenterActivity.class);
        // NEW_TASK is needed because the receiver's context is not an activity; CLEAR_TOP removes
        // any activities above an existing MessageCenterActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (msgId > 0) {
            intent.putExtra("extra_msg_id", msgId);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            f_2.u(e, new StringBuilder("打开消息中心失败: "), TAG, e);
        }
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        PushAliasManager.onRegistered(context, registrationId);
    }

    private long parseMsgId(String extras) {
        // Extras that arrive as the literal text null are treated the same as empty.
        if (TextUtils.isEmpty(extras) || "null".equals(extras)) {
            return 0;
        }
        try {
            // For example {"msg_id":42} gives 42; a missing key gives 0, and malformed JSON is
            // caught and also gives 0.
            return new JSONObject(extras).optLong("msg_id", 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
