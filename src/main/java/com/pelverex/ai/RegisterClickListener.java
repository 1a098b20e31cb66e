/*
 * Handles the three buttons of the registration screen, with type choosing the action. 0 requests
 * a verification code for the entered phone number (reply to MultiCallbackHolder kind 27, which starts the
 * countdown), 1 moves to LoginActivity, and any other value validates the form and submits it
 * (reply to DeviceEventDispatcher, whose default kind finishes the screen on code 0).
 */
package com.pelverex.ai;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.NumericCodeValidator;
import com.pelverex.ai.util.PasswordValidator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import sytafen.retrofit2.MultiCallbackHolder;

/**
 * One instance is attached per button, and its type stays fixed for its lifetime. Every path reads
 * the form straight from the RegisterActivity's edit texts and reports problems through its
 * showDialog. The two network paths build the JSON body by string concatenation, escape user text
 * with JSONObject.quote, and hand the request to AppUtils.startTask together with a callback
 * object. Only the code-request path changes the clicked view's clickability.
 */
public final class RegisterClickListener implements View.OnClickListener {
    /**
     * Register request id on phoneGoUrl: the same form (edMobile, edPWD, edPWD2, edCheckCode,
     * accountType) that PasswordClickListener posts with 11608; no caller names a separate id.
     */
    public static final String REGISTER_MBID = "mbid=11608";

    /**
     * 0 selects the code request, 1 selects login, and any other value selects register.
     */
    public final int type;
    public final RegisterActivity activity;

    public RegisterClickListener(RegisterActivity registerActivity, int type) {
        this.type = type;
        this.activity = registerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                try {
                    Log.d("RegisterActivity", "发送验证码按钮被点击");
                    // Disabled until MultiCallbackHolder kind 27 answers, or at once when nothing is sent.
                    view.setClickable(false);
                    // Each early exit makes the view clickable again, so the user can retry
                    // instead of facing a dead button.
                    if (activity.phoneEditText == null) {
                        Log.e("RegisterActivity", "phoneNumEditText 为 null");
                        view.setClickable(true);
                        return;
                    }
                    String phone = activity.phoneEditText.getText().toString().trim();
                    if (!NumericCodeValidator.isValidNumeric(phone)) {
                        activity.showDialog("请输入正确的电话号码（6-20位数字，可含横线）");
                        view.setClickable(true);
                        return;
                    }
                    String url = AppConstants.phoneGoUrl + "mbid=1236";
                    // The time uses the device's default zone and locale in the pattern shown.
                    // JSONObject.quote adds the surrounding quotes and escapes any quote or
                    // backslash typed into the phone field.
                    String body = "{\"name\":" + JSONObject.quote(phone) + ",\"time\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\"}";
                    Log.d("RegisterActivity", "发送验证码请求: " + url + "，参数: " + body);
                    // The view stays unclickable after this call, and restoring it is left to the
                    // callback holder, which receives both the view and the activity.
                    AppUtils.startTask(url, body, new MultiCallbackHolder(view, 27, activity));
                } catch (Exception e) {
                    Log.e("RegisterActivity", "发送验证码按钮点击异常: " + e.getMessage());
                    view.setClickable(true);
                }
                return;
            case 1:
                Log.d("RegisterActivity", "登录按钮被点击");
                activity.startActivity(new Intent(activity, LoginActivity.class));
                // Finishing here keeps the register screen out of the back stack once login opens.
                activity.finish();
                return;
            default:
                Log.d("RegisterActivity", "注册按钮被点击");
                try {
                    // All four fields are checked before any is read. A missing field shows a
                    // restart message and sends nothing.
                    if (activity.phoneEditText == null || activity.codeEditText == null || activity.passwordEditText == null || activity.confirmPasswordEditText == null) {
                        Log.e("RegisterActivity", "UI 元素为 null");
                        activity.showDialog("系统错误，请重新启动应用");
                        return;
                    }
                    String phone = activity.phoneEditText.getText().toString().trim();
                    String code = activity.codeEditText.getText().toString().trim();
                    String password = activity.passwordEditText.getText().toString().trim();
                    String password2 = activity.confirmPasswordEditText.getText().toString().trim();
                    // Only the first failing check shows its message. A mismatch is reported
                    // before password strength, so two different weak passwords get "密码不一致". Both
                    // passwords are trimmed, so spaces at either end are ignored.
                    if (!NumericCodeValidator.isValidNumeric(phone)) {
                        activity.showDialog("请输入正确的电话号码（6-20位数字，可含横线）");
                    } else if (code.isEmpty()) {
                        activity.showDialog("请输入验证码");
                    } else if (!password.equals(password2)) {
                        activity.showDialog("密码不一致");
                    } else if (!PasswordValidator.isValidPassword(password)) {
                        activity.showDialog("密码必须是8-16位英文字母、数字、字符组合（不能是纯数字）");
                    } else {
                        String url = AppConstants.phoneGoUrl + REGISTER_MBID;
                        // Both password fields are sent even though they are equal by this point,
                        // and the account type is a fixed literal.
                        String body = "{\"edMobile\":" + JSONObject.quote(phone) + ",\"edPWD\":" + JSONObject.quote(password) + ",\"edPWD2\":" + JSONObject.quote(password2) + ",\"edCheckCode\":" + JSONObject.quote(code) + ",\"accountType\":\"子女端账号\"}";
                        Log.d("RegisterActivity", "注册请求: " + url);
                        AppUtils.startTask(url, body, new DeviceEventDispatcher(activity, 14));
                    }
                } catch (Exception e) {
                    Log.e("RegisterActivity", "performRegister 方法异常: " + e.getMessage(), e);
                }
                return;
        }
    }
}
