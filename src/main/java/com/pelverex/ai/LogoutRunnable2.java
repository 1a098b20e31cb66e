/*
 * Runs on behalf of a UserProfileCallback. Mode 0 wipes the signed-in user's local data and
 * restarts at the login screen; any other mode only shows a network-error toast. It shows toasts
 * and starts an activity, work that belongs on the main thread.
 */
package com.pelverex.ai;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pelverex.ai.service.App;

/** 注销账号：清理本地数据并跳转登录；或提示网络异常 */
public final class LogoutRunnable2 implements Runnable {
    public final int mode;
    public final UserProfileCallback owner;
    public LogoutRunnable2(UserProfileCallback o, int m) { mode = m; owner = o; }
    @Override public final void run() {
        switch (mode) {
            case 0: {
                UserProfileActivity activity = owner.activity;
                App.getInstance().clearItsid();
                App.getInstance().clearAiCache();
                SharedPreferences sp = activity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                // Only these four keys are removed from user_prefs, and apply() writes them in the
                // background. Other entries in that file remain.
                sp.edit().remove("is_logged_in").remove("user_name").remove("user_phone").remove("user_avatar").apply();
                if (activity.avatarFile.exists()) {
                    activity.avatarFile.delete();
                }
                // commit() writes synchronously, so the activity's own preferences are empty
                // before the login screen starts.
                activity.prefs.edit().clear().commit();
                Toast.makeText(activity, "账号已注销", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(activity, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot
                // return to the profile screen. finish() also closes this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            default: Toast.makeText(owner.activity, "网络异常，请重试", Toast.LENGTH_SHORT).show(); break;
        }
    }
}
