/*
 * Represents one comment on a post, parsed from JSON the same way as posts. Fields are read with
 * defaults, and author fields come from an optional nested author object. Null is returned for
 * null input or any parse exception.
 */
package com.pelverex.ai.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class PostComment {

    private long id;
    private long postId;
    private String authorExternalUserId = "";
    private String authorName = "";
    private String authorAvatar = "";
    private String content = "";
    private String createdAt = "";

    public final long getId() {
        return id;
    }

    public final String getAuthorExternalUserId() {
        return authorExternalUserId;
    }

    public final String getAuthorDisplayName() {
        // Order of preference is name, then external user id, then the fixed "匿名用户".
        if (!TextUtils.isEmpty(authorName)) {
            return authorName;
        }
        return TextUtils.isEmpty(authorExternalUserId) ? "匿名用户" : authorExternalUserId;
    }

    public final String getContent() {
        return content == null ? "" : content;
    }

    public final String getCreatedAt() {
        return createdAt == null ? "" : createdAt;
    }

    public static PostComment fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            PostComment item = new PostComment();
            // A missing or non-numeric id or post_id becomes 0.
            item.id = object.optLong("id", 0L);
            item.postId = object.optLong("post_id", 0L);
            item.content = object.optString("content", "");
            item.createdAt = object.optString("created_at", "");
            JSONObject author = object.optJSONObject("author");
            // Without an author object the author fields keep their empty-string initial values.
            if (author != null) {
                item.authorExternalUserId = author.optString("external_user_id", "");
                item.authorName = author.optString("name", "");
                item.authorAvatar = author.optString("avatar", "");
            }
            return item;
        } catch (Exception e) {
            // Any exception discards the comment, so callers must handle null here as well as for
            // null input.
            return null;
        }
    }
}
