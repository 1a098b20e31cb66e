/*
 * Handles replies for two profile requests, chosen by action: 0 is the avatar upload and every
 * other value is the account cancellation. Each outcome is posted back to UserProfileActivity's UI
 * thread through a runnable whose mode tells success from failure. On upload success the returned
 * file name is saved in prefs and turned into an avatar URL; for cancellation the body decides
 * success with lenient rules.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.util.AppConstants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像/注销账号 okhttp 回调
 */
public final class UserProfileCallback implements Callback {
    public final int action;
    public final UserProfileActivity activity;

    public UserProfileCallback(UserProfileActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        switch (action) {
            case 0:  // 上传头像
                Log.e("UserProfileActivity",
                        "头像上传网络失败: " + e.getMessage());
                activity.runOnUiThread(new UiTaskRunnable2(this, 8));
                break;
            default:  // 注销
                Log.e("UserProfileActivity",
                        "注销账号失败: " + e.getMessage());
                // Mode 1 of LogoutRunnable2 is the failure path, shared with the parsed-failure
                // case only through DispatchRunnable3; mode 0 below signals success.
                activity.runOnUiThread(new LogoutRunnable2(this, 1));
                break;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        switch (action) {
            case 0: {  // 上传头像
                int httpCode = response.code();
                // The HTTP status is only logged; the file-name check below decides success even
                // for a non-2xx reply.
                String responseBody = response.body().string();
                Log.d("UserProfileActivity",
                        "头像上传HTTP=" + httpCode + ", 返回=[" + responseBody + "]");

                // 解析返回的文件名
                String fileName = responseBody.trim()
                        .replace("\"", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace("{", "")
                        .replace("}", "");
                Log.d("UserProfileActivity",
                        "服务器文件名: " + fileName);

                // Stripping quotes, brackets and braces turns replies such as ["a.jpg"] or
                // {"a.png"} into a bare name; only a name ending exactly in lowercase .jpg or .png
                // counts as success.
                if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                    activity.prefs.edit().putString(AppConstants.userAvatarKey,
                            fileName).apply();
                    // The URL is the fixed avatar path with the stored file name appended.
                    String avatarUrl = "https://www.app.example/jy/wxuser/116/images/avatar/"
                            .concat(fileName);
                    Log.d("UserProfileActivity",
                            "头像上传完成，从服务器加载: " + avatarUrl);
                    activity.runOnUiThread(new AvatarUploadRunnable(this, avatarUrl, 0));
                } else {
                    // On failure the raw body, not the stripped name, goes to the runnable in mode
                    // 1.
                    activity.runOnUiThread(new AvatarUploadRunnable(this, responseBody, 1));
                }
                break;
            }

            default: {  // 注销
                String body = response.body().string()
                        ;
                Log.d("UserProfileActivity",
                        "注销账号返回: HTTP=" + response.code() + ", body=[" + body + "]");

                boolean success = false;
                try {
                    JSONObject result = new JSONObject(body);
                    // optString converts a numeric code to text, so {"code":200} and
                    // {"code":"200"} both pass; a JSON body with any other code, such as "500",
                    // fails even if the HTTP status was 2xx.
                    String code = result.optString("code", "");
                    if ("200".equals(code) || "0".equals(code) || "1".equals(code)) {
                        success = true;
                    }
                } catch (JSONException e) {
                    // Only bodies that are not valid JSON objects reach this fallback. Here a 2xx
                    // status, an empty body, or text containing "200", "成功" or lowercase "ok"
                    // counts as success; for example a 500 reply with the plain body ok still
                    // succeeds.
                    String bodyLower = body != null ? body.trim() : "";
                    if (response.isSuccessful() || bodyLower.contains("200")
                            || bodyLower.contains("成功") || bodyLower.contains("ok")
                            || bodyLower.isEmpty()) {
                        success = true;
                    }
                }

                if (success) {
                    activity.runOnUiThread(new LogoutRunnable2(this, 0));
                } else {
                    final String finalBody = body;
                    // Failure hands the full body to mode 12 of DispatchRunnable3.
                    activity.runOnUiThread(new DispatchRunnable3(this, 12, finalBody));
                }
                break;
            }
        }
    }
}
