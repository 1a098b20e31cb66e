/*
 * Runnable that reports a login result to a LoginResponseHandler. Code 0 ends the loading state,
 * shows a success toast and runs the background-permission check. Code 1 reports a missing user
 * identifier, and any other code reports a parse failure.
 */
package com.pelverex.ai.service;

import android.widget.Toast;

import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.LoginResponseHandler;

public final class LoginResultTask implements Runnable {
    public final int resultCode;
    public final LoginResponseHandler presenter;

    public LoginResultTask(LoginResponseHandler presenter, int resultCode) {
        this.resultCode = resultCode;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        LoginResponseHandler px = this.presenter;
        switch (this.resultCode) {
            case 1:
                px.onLoginFailure("登录失败：未获取到用户标识");
                break;
            case 0:
                LoginActivity act = px.activity;
                act.setLoading(false);
                Toast.makeText(act, "登录成功", Toast.LENGTH_SHORT).show();
                LoginActivity.checkBackgroundPermission(act);
                break;
            default:
                px.onLoginFailure("数据解析失败");
                break;
        }
    }
}
