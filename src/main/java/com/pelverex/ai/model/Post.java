/*
 * Represents a community post parsed from a JSON object, including author details, tags and image
 * URLs. fromJson reads every field with a default and resolves image paths to absolute URLs
 * through parseImageUrls. It returns null for null input or any exception, so callers must check
 * the result. Getters replace null with empty values and fall back for the author name. The like
 * and comment setters let the UI change counts and liked state locally after an action.
 */
package com.pelverex.ai.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post {

    private long id;
    private String authorExternalUserId = "";
    private String authorName = "";
    private String authorAvatar = "";
    private List<String> authorTags = new ArrayList<>();
    private String content = "";
    private List<String> images = new ArrayList<>();
    private String topic = "";
    private int likeCount;
    private int commentCount;
    private boolean liked;
    private String createdAt = "";

    public final long getId() {
        return id;
    }

    public final String getAuthorExternalUserId() {
        return authorExternalUserId;
    }

    public final String getAuthorDisplayName() {
        // Falls back from name to external user id to "匿名用户", so an empty name with id "u42" shows
        // "u42".
        if (!TextUtils.isEmpty(authorName)) {
            return authorName;
        }
        return TextUtils.isEmpty(authorExternalUserId) ? "匿名用户" : authorExternalUserId;
    }

    public final String getAuthorAvatar() {
        return authorAvatar == null ? "" : authorAvatar;
    }

    public final String getContent() {
        return content == null ? "" : content;
    }

    public final List<String> getImages() {
        // When images is null a new empty list is returned, so additions to it are not kept;
        // otherwise the stored list itself is returned.
        return images == null ? new ArrayList<>() : images;
    }

    public final int getLikeCount() {
        return likeCount;
    }

    public final void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public final void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public final int getCommentCount() {
        return commentCount;
    }

    public final boolean isLiked() {
        return liked;
    }

    public final void setLiked(boolean liked) {
        this.liked = liked;
    }

    public final String getCreatedAt() {
        return createdAt == null ? "" : createdAt;
    }

    public static Post fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            // Fields keep their initial values when keys are absent, so an id of 0 means the key
            // was missing or not a number.
            Post post = new Post();
            post.id = object.optLong("id", 0L);
            post.content = object.optString("content", "");
            post.topic = object.optString("topic", "");
            post.likeCount = object.optInt("like_count", 0);
            post.commentCount = object.optInt("comment_count", 0);
            post.liked = object.optBoolean("liked", false);
            post.createdAt = object.optString("created_at", "");
            JSONObject author = object.optJSONObject("author");
            // Without an author object the author fields stay empty and tags keep the initial
            // empty list.
            if (author != null) {
                post.authorExternalUserId = author.optString("external_user_id", "");
                post.authorName = author.optString("name", "");
                post.authorAvatar = author.optString("avatar", "");
                JSONArray tagsArr = author.optJSONArray("tags");
                List<String> tags = new ArrayList<>();
                if (tagsArr != null) {
                    for (int i = 0; i < tagsArr.length(); i++) {
                        String tag = tagsArr.optString(i, "");
                        if (!TextUtils.isEmpty(tag)) {
                            tags.add(tag);
                        }
                    }
                }
                // The tag list is replaced rather than appended to, with empty tags already
                // dropped.
                post.authorTags = tags;
            }
            post.images = parseImageUrls(object.optJSONArray("images"));
            return post;
        } catch (Exception e) {
            // Any exception discards the whole post instead of returning a partial one.
            return null;
        }
    }

    public static ArrayList<String> parseImageUrls(JSONArray imagesArr) {
        ArrayList<String> list = new ArrayList<>();
        if (imagesArr == null) {
            return list;
        }
        for (int i = 0; i < imagesArr.length(); i++) {
            String raw = imagesArr.optString(i, "");
            if (TextUtils.isEmpty(raw)) {
                continue;
            }
            String resolved = raw.trim();
            if (!resolved.isEmpty()) {
                // Relative paths get the fixed server base prepended, with a slash added only when
                // missing, so "img/a.jpg" and "/img/a.jpg" resolve the same; http and https URLs
                // pass through unchanged.
                if (!(resolved.startsWith("http://") || resolved.startsWith("https://"))) {
                    if (resolved.startsWith("/")) {
                        resolved = "https://www.app.example:5001" + resolved;
                    } else {
                        resolved = "https://www.app.example:5001" + "/" + resolved;
                    }
                }
            }
            list.add(resolved);
        }
        return list;
    }
}
