/*
 * Keeps the user's tags, gender, city and identity in SharedPreferences and pushes them to the
 * profile server. saveTags and saveProfile write those keys and clearProfile removes them.
 * syncProfile reads them back together with an id and a nickname, builds a JSON body and sends a
 * PUT on a new thread through a ServiceTask. Whenever the sync is skipped or fails before that
 * thread starts, onDone is posted to the main looper instead.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.util.ActivityTask;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

public abstract class ProfileSync {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Bound to the main looper, so the onDone callbacks that postToMain posts run on the UI
     * thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void clearProfile(Context context) {
        try {
            // Only tags, gender, city and identity are removed; the id, phone and name keys that
            // syncProfile reads stay in place.
            context.getSharedPreferences(AppConstants.prefsName, 0).edit().remove(AppConstants.userTagsKey).remove(AppConstants.userGenderKey).remove(AppConstants.userCityKey).remove(AppConstants.userIdentityKey).apply();
        } catch (Exception e9) {
            f_2.t(e9, new StringBuilder("清空账号资料失败: "), "YueyueProfile");
        }
    }

    public static void postToMain(Runnable runnable) {
        // A null runnable is ignored, so callers may pass no onDone at all.
        if (runnable != null) {
            MAIN_HANDLER.post(runnable);
        }
    }

    public static void syncBasicProfile(Context context) {
        // Sends only the nickname and tags, and has no completion callback.
        syncProfile(context, false, null);
    }

    /**
     * includeDetails adds gender, city and identity to the body. onDone is posted directly on a
     * skip or an exception; otherwise it is handed to the ServiceTask.
     */
    public static void syncProfile(Context context, boolean includeDetails, ActivityTask onDone) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.prefsName, 0);
            // Prefer the stored user id, fall back to the secondary key.
            String string = sharedPreferences.getString(AppConstants.userIdKey, null);
            if (string == null || string.isEmpty()) {
                string = sharedPreferences.getString(AppConstants.userPhoneKey, "");
            }
            // With neither key set, the URL has no user segment, so the request is skipped while
            // onDone still runs.
            if (string == null || string.isEmpty()) {
                Log.w("YueyueProfile", "无外部用户ID，跳过资料同步");
                postToMain(onDone);
                return;
            }
            String nickname = AppUtils.getSavedUserName(context);
            if (TextUtils.isEmpty(nickname)) {
                nickname = sharedPreferences.getString(AppConstants.userNameKey, "");
            }
            String tagsJson = sharedPreferences.getString(AppConstants.userTagsKey, "");
            JSONArray jSONArray = new JSONArray();
            try {
                // Stored tags that do not parse as a JSON array are dropped in favour of an empty
                // array, and the request still goes out.
                if (tagsJson != null && !tagsJson.isEmpty()) {
                    jSONArray = new JSONArray(tagsJson);
                }
            } catch (Exception ignored) {
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("nickname", nickname);
            jSONObject.put("tags", jSONArray);
            if (includeDetails) {
                jSONObject.put("gender", sharedPreferences.getString(AppConstants.userGenderKey, ""));
                jSONObject.put("city", sharedPreferences.getString(AppConstants.userCityKey, ""));
                jSONObject.put("identity", sharedPreferences.getString(AppConstants.userIdentityKey, ""));
            }
            String str = "https://www.profile-server.example:5001/api/v1/yueyue/users/" + string + "/profile";
            Log.d("YueyueProfile", "PUT profile: " + str + " body=" + jSONObject);
            Request request = new Request.Builder().url(str).put(RequestBody.create(jSONObject.toString(), JSON_MEDIA_TYPE)).build();
            // The request runs on a new named thread, not on the caller's; ServiceTask, given mode
            // 4, also receives onDone.
            new Thread(new ServiceTask(request, 4, onDone), "YueyueProfileSync").start();
        } catch (Exception e9) {
            Log.e("YueyueProfile", "profile 同步异常: " + e9.getMessage());
            postToMain(onDone);
        }
    }

    public static void saveProfile(Context context, String str, String str2, String str3) {
        try {
            // Null arguments are stored as empty strings, the same default syncProfile uses when a
            // key is missing.
            context.getSharedPreferences(AppConstants.prefsName, 0).edit().putString(AppConstants.userGenderKey, str == null ? "" : str).putString(AppConstants.userCityKey, str2 == null ? "" : str2).putString(AppConstants.userIdentityKey, str3 == null ? "" : str3).apply();
        } catch (Exception e9) {
            f_2.t(e9, new StringBuilder("写入用户资料失败: "), "YueyueProfile");
        }
    }

    public static void saveUserId(Context context, String userId) {
        try {
            context.getSharedPreferences(AppConstants.prefsName, 0).edit().putString(AppConstants.userIdKey, userId == null ? "" : userId).apply();
        } catch (Exception e9) {
            f_2.t(e9, new StringBuilder("写入用户ID失败: "), "YueyueProfile");
        }
    }

    /** Records that the profile has been read back from the server once. */
    public static void markSynced(Context context) {
        try {
            context.getSharedPreferences(AppConstants.prefsName, 0).edit().putBoolean(AppConstants.profileRefreshDoneKey, true).apply();
        } catch (Exception e9) {
            f_2.t(e9, new StringBuilder("写入资料同步状态失败: "), "YueyueProfile");
        }
    }

    public static void saveTags(Context context, List list) {
        try {
            // A null list is stored as "[]", which syncProfile parses back into an empty tags
            // array.
            context.getSharedPreferences(AppConstants.prefsName, 0).edit().putString(AppConstants.userTagsKey, new JSONArray(list == null ? new ArrayList() : list).toString()).apply();
        } catch (Exception e9) {
            f_2.t(e9, new StringBuilder("写入用户标签失败: "), "YueyueProfile");
        }
    }
}
