/*
 * Online support agent, built by fromJson from a JSON object that may use either of two key
 * spellings, or assembled through setters. The online flag comes from the JSON at first, and
 * updateOnlineStatus can later replace it with whether userid is in a given set of ids.
 * getDisplayName always returns a non-empty label.
 */
package com.pelverex.ai.model;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * 在线客服
 */
public class CustomerServiceAgent {

    private String userid;
    private String name;
    private String role;
    private boolean online;
    private String deviceToken;
    private String pic;
    /** 客服个人简介 */
    private String info;

    public static CustomerServiceAgent fromJson(JSONObject json) {
        CustomerServiceAgent a = new CustomerServiceAgent();
        // A null json gives an agent with null fields; getDisplayName then returns "在线客服".
        if (json == null) return a;
        a.userid = json.optString("userId", "");
        // "userId" is tried first and "userid" only when the first is missing or empty; the name
        // falls back to "userName" in the same way.
        if (a.userid.isEmpty()) a.userid = json.optString("userid", "");
        a.name = json.optString("name", "");
        if (a.name.isEmpty()) a.name = json.optString("userName", "");
        a.role = json.optString("role", "客服");
        // online is true for a boolean true or any value whose text is exactly "1", such as 1 or
        // "1". A string "true" or a missing key leaves it false.
        Object on = json.opt("online");
        if (on instanceof Boolean) {
            a.online = (Boolean) on;
        } else if (on != null) {
            a.online = "1".equals(on.toString());
        }
        a.deviceToken = json.optString("deviceToken", "");
        a.pic = json.optString("pic", "");
        a.info = json.optString("info", "");
        return a;
    }

    public void setPic(String pic) { this.pic = pic; }
    public void setInfo(String info) { this.info = info; }

    /**
     * For example, a blank name with userid "42" yields "客服42".
     */
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) return name;
        if (userid != null && !userid.isEmpty()) return "客服" + userid;
        return "在线客服";
    }


    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public void setName(String name) { this.name = name; }
    public boolean isOnline() {
        return online;
    }

    /**
     * userIds must be non-null. A null userid counts as online only if the set itself contains
     * null.
     */
    public void updateOnlineStatus(HashSet<String> userIds) {
        this.online = userIds.contains(this.userid);
    }
}
