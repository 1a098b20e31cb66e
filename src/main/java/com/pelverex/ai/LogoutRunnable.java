/*
 * Runs one of two account actions for the user profile screen, chosen by the action code given to
 * the constructor. Action 0 asks the server to cancel the account, and any other value clears all
 * local login state and returns to the login screen. Both branches show Toasts and the logout
 * branch starts an activity, so the runnable needs a thread with a Looper, normally the activity's
 * main thread.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.widget.Toast;

import com.pelverex.ai.push.PushAliasManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;

import java.io.File;

import common.AppLogger;
import okhttp3.Request;

public final class LogoutRunnable implements Runnable {
    public final int action;
    public final UserProfileActivity activity;

    public LogoutRunnable(UserProfileActivity userProfileActivity, int i) {
        this.action = i;
        this.activity = userProfileActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UserProfileActivity userProfileActivity = this.activity;
        // 0: request account cancellation on the server, otherwise: log out locally
        switch (this.action) {
            case 0:
                int i = UserProfileActivity.DEFAULT_RESULT;
                String itsid = App.getInstance().getItsid();
                // Without a stored itsid there is no session to cancel. A null or empty value ends
                // with a prompt to log in, and no request is sent.
                if (itsid != null && !itsid.isEmpty()) {
                    // The URL is phoneGoUrl with the mbid and itsid parameters appended through
                    // AppLogger.concat.
                    String str = AppLogger.concat(new StringBuilder(), AppConstants.phoneGoUrl, "mbid=11676&itsid=", itsid);
                    Toast.makeText(userProfileActivity, "正在注销...", Toast.LENGTH_SHORT).show();
                    // The GET is enqueued asynchronously, and its result goes to
                    // UserProfileCallback with action 1. This method returns before any response
                    // arrives.
                    userProfileActivity.httpClient.newCall(new Request.Builder().url(str).get().build()).enqueue(new UserProfileCallback(userProfileActivity, 1));
                    return;
                }
                Toast.makeText(userProfileActivity, "请先登录", Toast.LENGTH_SHORT).show();
                return;
            default:
                int i2 = UserProfileActivity.DEFAULT_RESULT;
                userProfileActivity.getClass();
                // Logout clears state in a fixed order: push alias, the app's itsid, the
                // user_prefs entries, the AI cache, the cache file, then the activity's own prefs.
                // Only after that does it leave the screen.
                PushAliasManager.clear(userProfileActivity);
                App.getInstance().clearItsid();
                // apply() writes user_prefs in the background. The later prefs edit uses commit(),
                // which writes synchronously before the login screen is started.
                userProfileActivity.getSharedPreferences("user_prefs", 0).edit().remove("is_logged_in").remove("user_name").remove("user_phone").remove("user_avatar").apply();
                App.getInstance().clearAiCache();
                File file = userProfileActivity.avatarFile;
                // The cache file is deleted only if it exists. The result of delete() is not
                // checked.
                if (file.exists()) {
                    file.delete();
                }
                userProfileActivity.prefs.edit().remove(AppConstants.savedElementIdKey).remove(AppConstants.userNameKey).remove(AppConstants.userPhoneKey).remove(AppConstants.userAvatarKey).commit();
                Toast.makeText(userProfileActivity, "已退出登录", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(userProfileActivity, LoginActivity.class);
                intent.setFlags(268468224);
                // The login activity is started with the flags set above, and finish() then
                // removes the profile screen.
                userProfileActivity.startActivity(intent);
                userProfileActivity.finish();
                return;
        }
    }
}
