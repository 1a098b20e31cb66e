/*
 * Runs one of two steps on a LoginActivity, chosen by type. Type 0 binds the views and click
 * listeners, then schedules BackgroundTask(5) on the decor view. If the window or decor view is
 * not available yet, it instead schedules BackgroundTask(6) on the main looper after 100 ms.
 * Any other type finishes the activity.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.os.Looper;

import app.callbacks.BackgroundTask;

public final class LoginActivityTask implements Runnable {
    public final int type;
    public final LoginActivity activity;

    public LoginActivityTask(LoginActivity loginActivity, int i) {
        this.type = i;
        this.activity = loginActivity;
    }

    @Override
    public final void run() {
        LoginActivity loginActivity = this.activity;
        switch (type) {
            case 0: {
                int mode = LoginActivity.DEFAULT_MODE;
                loginActivity.bindViews();
                loginActivity.setClickListeners();
                if (loginActivity.getWindow() == null || loginActivity.getWindow().getDecorView() == null) {
                    new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(6), 100);
                } else {
                    loginActivity.getWindow().getDecorView().post(new BackgroundTask(5));
                }
                return;
            }
            default: {
                int mode = LoginActivity.DEFAULT_MODE;
                loginActivity.finish();
                return;
            }
        }
    }
}
