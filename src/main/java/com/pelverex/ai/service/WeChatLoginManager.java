/*
 * Singleton that holds a Context and a WeChat IWXAPI handle, and saves a login response into app
 * state. saveLoginInfo reads fields with optString defaults of "", so missing keys become empty
 * strings. It commits the main preferences synchronously before setting the itsid and refreshing
 * the device token. It then writes user_prefs asynchronously, clears the profile, requests robot
 * data, refreshes HexUtil state and syncs the push alias.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.map.f_2;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.push.PushAliasManager;
import com.pelverex.ai.util.AppConstants;

import org.json.JSONObject;

// 登录认证 - 微信SDK集成

public final class WeChatLoginManager {

    public static WeChatLoginManager instance;
    public Context context;
    public IWXAPI api;
    public String wxState;
    public Integer retryCount;

    /**
     * Lazily created and synchronized; context must be assigned before saveLoginInfo, which
     * dereferences manager.context.
     */
    public static synchronized WeChatLoginManager getInstance() {
        if (instance == null) {
            instance = new WeChatLoginManager();
        }
        return instance;
    }

    public static void runOnMain(final WeChatLoginManager manager, final Runnable runnable) {
        // Each call creates a new Handler on the main looper, so the runnable runs later on the
        // main thread even when called from it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void saveLoginInfo(WeChatLoginManager manager, JSONObject data) {
        try {
            String itsid = data.optString("itsid", "");
            String login = data.optString("login", "");
            String name = data.optString("name", "");
            String userid = data.optString("userid", "");
            String avatar = data.optString("avatar", "");

            SharedPreferences prefs = manager.context.getSharedPreferences(
                AppConstants.prefsName,
                android.content.Context.MODE_PRIVATE);
            // commit writes synchronously so these values are on disk before the App calls that
            // follow. The login is stored under both userPhoneKey and "phone_number", and privacy
            // consent is marked as given.
            prefs.edit()
                .putString(AppConstants.savedElementIdKey, itsid)
                .putString(AppConstants.userPhoneKey, login)
                .putString(AppConstants.userNameKey, name)
                .putString(AppConstants.userIdKey, userid)
                .putString(AppConstants.userAvatarKey, avatar)
                .putString("phone_number", login)
                .putBoolean(AppConstants.privacyAgreedKey, true)
                .putBoolean("first_login", false)
                .commit();
            App.getInstance().setItsid(itsid);
            App.getInstance().refreshDeviceToken();

            // 同步更新 user_prefs
            SharedPreferences importPrefs = manager.context.getSharedPreferences("user_prefs", android.content.Context.MODE_PRIVATE);
            // Two separate apply calls, both asynchronous; the login flag and the profile strings
            // are written in separate edits.
            importPrefs.edit().putBoolean("is_logged_in", true).apply();
            importPrefs.edit()
                .putString("user_name", name)
                .putString("user_phone", login)
                .putString("user_avatar", avatar)
                .apply();

            Context ctx = manager.context;
            ProfileSync.clearProfile(ctx);
            RobotApi.getRobot(ctx, new ActionHandler(ctx, false, null, 10));
            HexUtil.refreshState(manager.context);
            PushAliasManager.sync(manager.context);

            Log.d("WeChatLoginManager", "登录信息保存成功: login=" + login + ", name=" + name + ", userid=" + userid + ", avatar=" + avatar);
        } catch (Exception e) {
            // A failure at any step is caught here, so preferences written earlier stay saved
            // while the remaining refresh steps are skipped.
            f_2.t(e, new StringBuilder("保存登录信息失败: "), "WeChatLoginManager");
        }
    }
}
