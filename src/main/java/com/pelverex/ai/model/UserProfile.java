/*
 * Parses a user profile from JSON, including the external id, nickname, city, gender, identity and
 * a tag list. Missing strings become "", and tags keep their array order with empty entries
 * removed.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile {
    /**
     * The json argument must not be null, since this method has no null check.
     */
    public static UserProfile fromJson(JSONObject json) {
        UserProfile profile = new UserProfile();
        profile.externalUserId = json.optString("external_user_id", "");
        profile.nickname = json.optString("nickname", "");
        profile.city = json.optString("city", "");
        profile.gender = json.optString("gender", "");
        profile.identity = json.optString("identity", "");
        profile.phone = json.optString("phone", "");
        profile.avatar = json.optString("avatar", "");
        JSONArray tags = json.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                String tag = tags.optString(i, "");
                // Drops empty tags, unlike Robot and RobotMatch. For example, ["a","","b"] gives
                // [a, b].
                if (tag != null && !tag.isEmpty()) {
                    profile.tags.add(tag);
                }
            }
        }
        return profile;
    }

    private String city = "";
    private String externalUserId = "";
    private String gender = "";
    private String identity = "";
    private String nickname = "";
    private String phone = "";
    private String avatar = "";
    private List<String> tags = new ArrayList<>();

    public final String getUserId() {
        return externalUserId;
    }

    public final String getNickname() {
        return nickname;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final String getCity() {
        return city;
    }

    public final String getGender() {
        return gender;
    }

    public final String getIdentity() {
        return identity;
    }

    /**
     * Returns the live list, so edits through it change the profile.
     */
    public final List getTags() {
        return tags;
    }
}
