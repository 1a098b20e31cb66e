/*
 * Holds a user's name, phone and avatar URL set through setters. Of these, only the name can be
 * read back through this class.
 */
package com.pelverex.ai.model;

public class UserInfo {
    private String avatarUrl;
    private String name;
    private String phone;

    public final String getName() {
        return name;
    }

    public final void setAvatarUrl(String value) {
        avatarUrl = value;
    }

    public final void setName(String value) {
        name = value;
    }

    public final void setPhone(String value) {
        phone = value;
    }
}
