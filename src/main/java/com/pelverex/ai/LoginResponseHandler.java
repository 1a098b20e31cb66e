/*
 * Handles the server's reply to a login request. Failures turn off the loading state and show a
 * message. A successful reply stores the returned user fields and session id, then starts the
 * post-login work. onText parses the JSON and branches on code, onPartialText shows a
 * network-failure text, and onLoginFailure shows a given message with a fallback. All three work
 * only through the LoginActivity passed to the constructor.
 */
package com.pelverex.ai;

import android.content.SharedPreferences;
import android.util.Log;

import com.pelverex.ai.push.PushAliasManager;
import com.pelverex.ai.push.PushManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.ProfileSync;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginResponseHandler implements JsonCallback {
    public final LoginActivity activity;

    public LoginResponseHandler(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onPartialText(String str) {
        // Treated as a failed request: the loading indicator is turned off and the text is shown
        // after a network-failure prefix.
        Log.e("111", str);
        LoginActivity loginActivity = this.activity;
        loginActivity.setLoading(false);
        loginActivity.showMessage("网络请求失败: " + str);
    }

    @Override
    public final void onText(String str) throws JSONException {
        // The session id is masked before the raw response is logged
        Log.d("111", "服务端返回: " + str.replaceAll("\"itsid\"\\s*:\\s*\"[^\"]*\"", "\"itsid\":\"***\""));
        // A body that is not a JSON object makes this throw JSONException, which leaves onText
        // before any branch runs.
        JSONObject json = new JSONObject(str);
        // optString with a default means a missing field reads as the empty string rather than
        // null.
        String code = json.optString("code", "");
        String desc = json.optString("desc", "");
        String itsid = json.optString("itsid", "");
        Log.d("111", "code: " + code + ", desc: " + desc + ", itsid: " + (itsid.isEmpty() ? "" : "***"));
        LoginActivity loginActivity = this.activity;
        // Code 100 is checked first and means wrong username or password, so that reply never
        // reaches the itsid test.
        if (code.equals("100")) {
            loginActivity.setLoading(false);
            loginActivity.showMessage("用户名或密码错误");
        } else if (!code.equals("200") && !code.equals("0") && !code.equals("1")) {
            loginActivity.setLoading(false);
            // Reached for any code other than 100, 200, 0 and 1, including the empty code from a
            // reply with no code field; desc from the reply is shown to the user.
            Log.w("111", "未知状态码: " + code + ", desc: " + desc);
            loginActivity.showMessage("登录失败: " + desc);
        } else if (itsid == null || itsid.isEmpty()) {
            loginActivity.setLoading(false);
            // An accepted code without an itsid is still a failure, since the success path stores
            // and registers that id.
            Log.e("111", "itsid 为空，服务端返回: " + str);
            loginActivity.showMessage("登录失败：未获取到用户标识");
        } else {
            // Success path: the user fields below are stored, and the optional ones default to
            // empty strings.
            String login = json.optString("login", "");
            String name = json.optString("name", "");
            String userId = json.optString("userid", "");
            String avatar = json.optString("avatar", "");
            String phoneNumber = com.baidu.mapapi.map.f_2.i(loginActivity.phoneInput);
            // commit() writes synchronously before returning, unlike the apply() calls below; it
            // also clears first_login and marks privacy as agreed.
            loginActivity.getSharedPreferences(AppConstants.prefsName, 0).edit().putBoolean("first_login", false).putString(AppConstants.savedElementIdKey, itsid).putString(AppConstants.userPhoneKey, login).putString(AppConstants.userNameKey, name).putString(AppConstants.userIdKey, userId).putString(AppConstants.userAvatarKey, avatar).putString("phone_number", phoneNumber).putBoolean(AppConstants.privacyAgreedKey, true).commit();
            // The id is also held in the App instance, where other screens read it back with
            // getItsid. The device token then becomes the phone number saved above, as after a
            // WeChat login, instead of the temporary id from before the login.
            App.getInstance().setItsid(itsid);
            App.getInstance().refreshDeviceToken();
            // A second preferences file, user_prefs, gets a logged-in flag and a copy of the name,
            // phone and avatar, written in the background by apply.
            SharedPreferences sharedPreferences = loginActivity.getSharedPreferences("user_prefs", 0);
            sharedPreferences.edit().putBoolean("is_logged_in", true).apply();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user_name", name);
            editor.putString("user_phone", login);
            editor.putString("user_avatar", avatar);
            editor.apply();
            // Post-login steps run in this order: the stored profile is cleared, the robot is
            // fetched through an ActionHandler, and then the login, push alias and
            // notification-permission hooks run.
            ProfileSync.clearProfile(loginActivity);
            RobotApi.getRobot(loginActivity, new ActionHandler(loginActivity, false, null, 10));
            HexUtil.onUserLoggedIn(loginActivity);
            PushAliasManager.sync(loginActivity);
            PushManager.maybeRequestNotificationPermission(loginActivity);
            Log.d("111", "itsid 保存成功: ***");
            Log.d("111", "login 保存成功: " + login);
            Log.d("111", "name 保存成功: " + name);
            Log.d("111", "userid 保存成功: " + userId);
            Log.d("111", "手机号保存成功: " + phoneNumber);
            Log.d("111", "avatar 保存成功: " + avatar);
            // Runs last, after all login state has been saved.
            LoginActivity.checkBackgroundPermission(loginActivity);
        }
    }

    public final void onLoginFailure(String str) {
        LoginActivity loginActivity = this.activity;
        loginActivity.setLoading(false);
        // A null message falls back to the WeChat-login failure text, so the user always sees
        // something.
        if (str == null) {
            str = "微信登录失败";
        }
        loginActivity.showMessage(str);
    }
}
