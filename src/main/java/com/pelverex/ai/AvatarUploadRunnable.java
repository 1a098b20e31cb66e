/*
 * Reports the result of an avatar upload on the profile screen, reached through its
 * UserProfileCallback. On success the new image is loaded into avatarView. Otherwise a Toast shows
 * the error text held in value.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class AvatarUploadRunnable implements Runnable {
    public final int action;
    public final UserProfileCallback callback;
    public final String value;

    public AvatarUploadRunnable(UserProfileCallback userProfileCallback, String str, int i) {
        this.action = i;
        this.callback = userProfileCallback;
        this.value = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UserProfileCallback userProfileCallback = this.callback;
        // 0: value is the new avatar URL, otherwise: value is the error message
        switch (this.action) {
            case 0:
                UserProfileActivity userProfileActivity = userProfileCallback.activity;
                // Both the memory and the disk cache are bypassed, so an image at an unchanged URL
                // is fetched again rather than shown from an old copy. The default avatar is the
                // placeholder while it loads, and the result is cropped to a circle.
                Glide.with(userProfileActivity).load(this.value).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.ic_default_avatar).circleCrop().into(userProfileActivity.avatarView);
                Toast.makeText(userProfileActivity, "头像上传成功", Toast.LENGTH_SHORT).show();
                return;
            default:
                userProfileCallback.getClass();
                Toast.makeText(userProfileCallback.activity, "上传失败: " + this.value, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
