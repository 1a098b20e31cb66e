/*
 * The user's profile as the profile screens keep it in the user_prefs preferences: phone, gender,
 * tags (a JSON array, as under user_tags in the main preferences) and city.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelverex.ai.util.AppConstants;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public final class UserProfileService {

    private UserProfileService() {
    }

    public static void saveProfile(Context context, String phone, String gender, List<String> tags, String city) {
        JSONArray tagArray = new JSONArray();
        if (tags != null) {
            for (String tag : tags) {
                tagArray.put(tag);
            }
        }
        context.getSharedPreferences(AppConstants.userPrefsName, Context.MODE_PRIVATE).edit()
                .putString("user_phone", phone == null ? "" : phone)
                .putString(AppConstants.userGenderKey, gender == null ? "" : gender)
                .putString(AppConstants.userTagsKey, tagArray.toString())
                .putString(AppConstants.userCityKey, city == null ? "" : city)
                .apply();
    }

    /** The tags of a stored JSON array text; empty or unreadable text gives an empty list. */
    public static List<String> parseTags(String json) {
        List<String> tags = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return tags;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String tag = array.optString(i, "");
                if (!tag.isEmpty()) {
                    tags.add(tag);
                }
            }
        } catch (Exception ignored) {
            // Text that is not a JSON array holds no tags.
        }
        return tags;
    }
}
