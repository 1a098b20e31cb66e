/*
 * Handles the replies to a phone verification-code request during WeChat phone binding, always
 * acting on the held WeChatBindPhoneActivity. A parsed reply toasts the server's desc text,
 * disables the activity's cancelButton and stores a started VerificationCountdown in its
 * countDownTimer. onPartialText logs and toasts the text as a send failure. onBindFailed clears
 * the loading state and shows an alert.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.util.JsonCallback;

import org.json.JSONObject;

public final class WeChatBindPhoneCallback implements JsonCallback {

    public final WeChatBindPhoneActivity activity;

    public WeChatBindPhoneCallback(WeChatBindPhoneActivity weChatBindPhoneActivity) {
        this.activity = weChatBindPhoneActivity;
    }

    @Override // com.pelverex.ai.util.JsonCallback

    public void onText(String str) {
        WeChatBindPhoneActivity activity = this.activity;
        try {
            // A body that is not valid JSON throws here, so the catch block runs and no countdown
            // starts. A reply without desc shows a fixed code-sent text instead.
            Toast.makeText(activity, new JSONObject(str).optString("desc", "验证码已发送"), Toast.LENGTH_SHORT).show();
            activity.cancelButton.setEnabled(false);
            activity.countDownTimer = new VerificationCountdown(activity, 4).start();
        } catch (Exception e) {
            f_2.t(e, new StringBuilder("处理发送验证码响应失败: "), "WeChatBindPhoneActivity");
        }
    }

    @Override // com.pelverex.ai.util.JsonCallback

    public void onPartialText(String str) {
        WeChatBindPhoneActivity weChatBindPhoneActivity = this.activity;
        Log.e("WeChatBindPhoneActivity", "发送验证码失败: " + str);
        Toast.makeText(weChatBindPhoneActivity, "发送失败: " + str, Toast.LENGTH_SHORT).show();
    }

    public void onBindFailed(String str) {
        int i = WeChatBindPhoneActivity.DEFAULT_VALUE;
        WeChatBindPhoneActivity activity = this.activity;
        activity.setLoading(false);
        // Only a null message gets the default retry text; an empty string is shown as an empty
        // alert message.
        if (str == null) {
            str = "绑定失败，请重试";
        }
        WeChatBindPhoneActivity weChatBindPhoneActivity = activity;
        new AlertDialog.Builder(weChatBindPhoneActivity).setTitle("温馨提示").setMessage(str).setPositiveButton("确定", null).show();
    }

}
