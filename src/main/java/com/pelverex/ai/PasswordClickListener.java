/*
 * Handles the three buttons of the password screen, with type choosing the action. 0 requests a
 * verification code for the entered phone number, 1 moves to LoginActivity, and any other value
 * validates the form and submits it. Both requests go through AppUtils.startTask with a URL made
 * of AppConstants.phoneGoUrl plus an mbid parameter and a JSON body. The replies go to
 * MultiCallback or DeviceEventDispatcher. Each branch catches and logs its exceptions, so a click
 * never crashes the screen.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.NumericCodeValidator;
import com.pelverex.ai.util.PasswordValidator;

import app.dispatch2.MultiCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class PasswordClickListener implements View.OnClickListener {
    public final int type;

    public final ChangingPasswordActivity activity;

    public PasswordClickListener(ChangingPasswordActivity changingPasswordActivity, int i) {
        this.type = i;
        this.activity = changingPasswordActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                int i = ChangingPasswordActivity.DEFAULT_INDEX;
                try {
                    Log.d("RegisterActivity", "发送验证码按钮被点击");
                    // The button is disabled first to block repeat requests. Every path that sends
                    // nothing re-enables it, while a sent request hands the view to MultiCallback
                    // instead.
                    view.setClickable(false);
                    // phone number input (the one this screen binds; the login screen's id is not in its layout)
                    EditText editText2 = activity.phoneNumEditText;
                    if (editText2 != null) {
                        String strTrim = editText2.getText().toString().trim();
                        // A phone text failing NumericCodeValidator shows the format hint and
                        // re-enables the button.
                        if (!NumericCodeValidator.isValidNumeric(strTrim)) {
                            activity.showDialog("请输入正确的电话号码（6-20位数字，可含横线）");
                            view.setClickable(true);
                        } else {
                            String str = AppConstants.phoneGoUrl + "mbid=1236";
                            Date date = new Date();
                            // The body carries the phone text and the current local time formatted
                            // as yyyy-MM-dd HH:mm:ss.
                            String str2 = "{\"name\":\"" + ((Object) editText2.getText()) + "\",\"time\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "\"}";
                            Log.d("RegisterActivity", "发送验证码请求: " + str + "，参数: " + str2);
                            AppUtils.startTask(str, str2, new MultiCallback(activity, false, view, 19));
                        }
                    } else {
                        Log.e("RegisterActivity", "phoneNumEditText 为 null");
                        view.setClickable(true);
                    }
                    return;
                } catch (Exception e) {
                    Log.e("RegisterActivity", "发送验证码按钮点击异常: " + e.getMessage());
                    e.printStackTrace();
                    view.setClickable(true);
                    return;
                }
            case 1:
                int i2 = ChangingPasswordActivity.DEFAULT_INDEX;
                try {
                    Log.d("RegisterActivity", "登录按钮被点击");
                    // Login opens and this screen finishes, so Back does not return here.
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                    return;
                } catch (Exception e2) {
                    com.baidu.mapapi.map.f_2.B(e2, new StringBuilder("登录按钮点击异常: "), "RegisterActivity");
                    return;
                }
            default:
                int i3 = ChangingPasswordActivity.DEFAULT_INDEX;
                Log.d("RegisterActivity", "注册按钮被点击");
                try {
                    Log.d("RegisterActivity", "performRegister 方法被调用");
                    ChangingPasswordActivity changingPasswordActivity = activity;
                    // All four fields must be bound. If any is null the user is asked to restart
                    // instead of the code hitting a NullPointerException.
                    if (changingPasswordActivity.phoneNumEditText != null && changingPasswordActivity.codeTextEditText != null && changingPasswordActivity.passwordEditText != null && changingPasswordActivity.correctPasswordEditText != null) {
                        String strTrim2 = changingPasswordActivity.phoneNumEditText.getText().toString().trim();
                        String strTrim3 = activity.codeTextEditText.getText().toString().trim();
                        String strTrim4 = activity.passwordEditText.getText().toString().trim();
                        String strTrim5 = activity.correctPasswordEditText.getText().toString().trim();
                        Log.d("RegisterActivity", "注册信息: phoneNum=" + strTrim2 + ", code=" + strTrim3);
                        // Checks run in order and the first failure shows its dialog: phone
                        // format, matching passwords, no CJK characters, then PasswordValidator.
                        if (!NumericCodeValidator.isValidNumeric(strTrim2)) {
                            activity.showDialog("请输入正确的电话号码（6-20位数字，可含横线）");
                        } else if (!strTrim4.equals(strTrim5)) {
                            activity.showDialog("密码不一致");
                        } else {
                            // Passwords must not contain CJK characters
                            if (!strTrim4.isEmpty()) {
                                for (char c2 : strTrim4.toCharArray()) {
                                    // Only the CJK Unified Ideographs block 0x4E00 to 0x9FFF is
                                    // rejected here, so other scripts are left for
                                    // PasswordValidator to judge.
                                    if (c2 >= 0x4e00 && c2 <= 0x9fff) {
                                        activity.showDialog("密码不能包含中文字符");
                                        return;
                                    }
                                }
                            }
                            if (!PasswordValidator.isValidPassword(strTrim4)) {
                                activity.showDialog("密码必须是8-16位英文字母、数字、字符组合（不能是纯数字）");
                            } else {
                                String str3 = AppConstants.phoneGoUrl + "mbid=11608";
                                // Each value is escaped with JSONObject.quote, so quotes or
                                // backslashes in the input keep the body valid JSON. Both password
                                // fields are sent, and the account type is a fixed string.
                                String str4 = "{\"edMobile\":" + JSONObject.quote(strTrim2) + ",\"edPWD\":" + JSONObject.quote(strTrim4) + ",\"edPWD2\":" + JSONObject.quote(strTrim5) + ",\"edCheckCode\":" + JSONObject.quote(strTrim3) + ",\"accountType\":\"子女端账号\"}";
                                Log.d("RegisterActivity", "注册请求: " + str3);
                                // DeviceEventDispatcher code 8 receives the registration reply.
                                AppUtils.startTask(str3, str4, new DeviceEventDispatcher(activity, 8));
                            }
                        }
                    } else {
                        Log.e("RegisterActivity", "UI 元素为 null");
                        activity.showDialog("系统错误，请重新启动应用");
                    }
                    return;
                } catch (Exception e3) {
                    com.baidu.mapapi.map.f_2.B(e3, new StringBuilder("performRegister 方法异常: "), "RegisterActivity");
                    return;
                }
        }
    }
}
