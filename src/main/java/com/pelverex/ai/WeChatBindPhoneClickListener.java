/*
 * Handles two buttons on WeChatBindPhoneActivity, selected by the action code. Code 0 posts the
 * entered phone number with a timestamp, and any other code submits the phone number, SMS code,
 * device id and WeChat identifiers for binding. Both paths first check that codeInput is non-empty
 * and numeric, and both report through a WeChatBindPhoneCallback. Only the bind path checks and
 * sets the activity's loading flag, so repeated taps are ignored while a bind is in progress.
 */
package com.pelverex.ai;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.TextHelpers;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.WeChatLoginManager;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.NumericCodeValidator;

import helpers.StringHelper;
import strings.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class WeChatBindPhoneClickListener implements View.OnClickListener {
    public final int action;
    public final WeChatBindPhoneActivity activity;

    public WeChatBindPhoneClickListener(WeChatBindPhoneActivity weChatBindPhoneActivity, int action) {
        this.action = action;
        this.activity = weChatBindPhoneActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                WeChatBindPhoneActivity activity = this.activity;
                // codeInput holds the phone number here, even though its name suggests a code.
                String code = f_2.i(activity.codeInput);
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(activity, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The empty check runs first, so a blank field and a malformed number show
                // different messages.
                if (!NumericCodeValidator.isValidNumeric(code)) {
                    Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The body is built by string concatenation as {"name":"<phone>","time":"<local
                // time as yyyy-MM-dd HH:mm:ss>"}, and the URL is weChatUrl followed by
                // "mbid=11642".
                AppUtils.startTask(StringUtil.appendToString(new StringBuilder(), AppConstants.weChatUrl, "mbid=11642"), StringHelper.newBuilder("{\"name\":\"", code, "\",\"time\":\"").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\"}").toString(), new WeChatBindPhoneCallback(activity));
                return;
            default:
                WeChatBindPhoneActivity activity2 = this.activity;
                // Returns silently while a previous bind is still marked as loading, which
                // prevents duplicate submissions.
                if (activity2.loading) {
                    return;
                }
                String phone = f_2.i(activity2.codeInput);
                // phoneInput carries the SMS code; the two field names are crossed relative to
                // their contents.
                String smsCode = f_2.i(activity2.phoneInput);
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(activity2, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NumericCodeValidator.isValidNumeric(phone)) {
                    Toast.makeText(activity2, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(smsCode)) {
                    Toast.makeText(activity2, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set only after every validation passes, so a rejected input never leaves the
                // screen in the loading state.
                activity2.setLoading(true);
                WeChatLoginManager weChatLoginManager = WeChatLoginManager.getInstance();
                String wxCode = activity2.wxCode;
                String openId = activity2.openId;
                String unionId = activity2.unionId;
                WeChatBindPhoneCallback weChatBindPhoneCallback = new WeChatBindPhoneCallback(activity2);
                // The URL is phoneGoUrlSecondary + "mbid=" + productCodeB + "&code=" + wxCode; the
                // WeChat code travels in the query string, not in the body.
                String url = StringHelper.appendToString(new StringBuilder().append(AppConstants.phoneGoUrlSecondary).append("mbid="), AppConstants.productCodeB, "&code=", wxCode);
                String appDeviceId = App.getInstance().getAppDeviceId();
                // The JSON fields are phone, smsCode, deviceId, openid and unionid, in that order.
                StringBuilder body = TextHelpers.g("{\"phone\":\"", phone, "\", \"smsCode\":\"", smsCode, "\", \"deviceId\":\"");
                TextHelpers.r(body, appDeviceId, "\", \"openid\":\"", openId, "\", \"unionid\":\"");
                String json = StringUtil.appendToString(body, unionId, "\"}");
                Log.d("WeChatLoginManager", "bindPhone: url=" + url);
                // The manager, the phone number and the callback are handed to WorkerHolder with
                // kind 9, which receives the response of this request.
                AppUtils.startTask(url, json, new WorkerHolder(9, weChatLoginManager, phone, weChatBindPhoneCallback));
                return;
        }
    }
}
