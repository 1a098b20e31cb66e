/*
 * Friend or room member with an id, name, device token, role and online state. getUserKey derives
 * a key starting with "user_" from the first usable source. getUserid and getUserId return the
 * same field.
 */
package com.pelverex.ai.model;

/**
 * 好友实体类，用于表示好友关系。
 * 此类包含好友的基本信息：用户ID、名称、角色和在线状态等。
 */
public class Friend {

    private String userid;
    private String name;
    private String deviceToken;
    private String role;
    private boolean online;
    /**
     * joinTime and lastActiveTime can only be set; they are not read or printed.
     */
    private String joinTime;
    private String lastActiveTime;
    private String type; // 如 "room_member"

    /**
     * 默认构造函数
     */
    public Friend() {
    }

    /**
     * 构造函数，使用给定的用户ID和名称创建新的好友实例。
     *
     * @param userid 好友的用户ID。
     * @param name   好友的显示名称。
     */
    public Friend(String userid, String name) {
        this.userid = userid;
        this.name = name;
    }

    /**
     * 获取好友的用户ID。
     *
     * @return 好友的用户ID。
     */
    public String getUserid() {
        return userid;
    }

    /**
     * 获取好友的名称。
     *
     * @return 好友的名称。
     */
    public String getName() {
        return name;
    }

    /**
     * 获取用户键值，优先为 user_deviceToken
     *
     * @return 用户键值
     */
    public String getUserKey() {
        // The order is deviceToken, then an 11-digit name, then userid. For example, a token "abc"
        // gives "user_abc". With no token, the name "12345678901" gives "user_12345678901". With
        // neither, a userid of "7" gives "user_7", while "user_7" is kept as is. If none is set,
        // the result is "".
        if (deviceToken != null && !deviceToken.isEmpty()) {
            return "user_" + deviceToken;
        } else if (name != null && !name.isEmpty() && name.matches("\\d{11}")) {
            return "user_" + name;
        } else if (userid != null && !userid.isEmpty()) {
            // 如果userid已经有user_前缀，直接返回，否则添加前缀
            if (userid.startsWith("user_")) {
                return userid;
            } else {
                return "user_" + userid;
            }
        }
        return "";
    }
    /**
     * 获取用户ID（同 getUserid）
     *
     * @return 用户ID字符串
     */
    public String getUserId() {
        return userid;
    }

    /**
     * 获取在线状态
     *
     * @return true表示在线，false表示离线
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * 返回表示Friend对象的字符串
     *
     * @return 表示Friend对象的字符串
     */
    @Override
    public String toString() {
        // joinTime and lastActiveTime are left out of this string.
        return "Friend{" +
                "userid='" + userid + '\'' +
                ", name='" + name + '\'' +
                ", role='" + role + '\'' +
                ", online=" + online +
                ", deviceToken='" + deviceToken + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    public void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    public void setUserid(String s) {
        this.userid = s;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }

    public void setLastActiveTime(String lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * This is the only way to set type, and nothing here resets it.
     */
    public void markAsRoomMember() {
        this.type = "room_member";
    }
}
