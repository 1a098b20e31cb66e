/*
 * Handles taps on a post, with mode 0 toggling the like and any other mode starting a private chat
 * with the author. A like changes the post and redraws it first, then sends HttpApi.likePost with
 * a LikeCallback that gets the pre-toggle count and liked state. A chat is refused with a toast
 * when the author id is empty or matches the activity's own userId; otherwise
 * AppUtils.createConversation is called.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import callbacks.LikeCallback;
import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.model.Post;
import com.pelverex.ai.service.HttpApi;
import com.pelverex.ai.util.AppUtils;

public final class PostClickListener implements View.OnClickListener {
    public final PostDetailActivity activity;
    public final Post post;
    public final int mode; // 0: 点赞，其他: 私信

    public PostClickListener(PostDetailActivity activity, Post post, int mode) {
        this.activity = activity;
        this.post = post;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                if (activity == null || post == null) {
                    return;
                }
                // E.g. liked with count 5 becomes unliked with count 4; a liked post at count 0
                // would give -1, which the clamp turns into 0.
                boolean wasLiked = post.isLiked();
                int baseLikeCount = post.getLikeCount();
                boolean newLiked = !wasLiked;
                post.setLiked(newLiked);
                post.setLikeCount(Math.max(0, baseLikeCount + (newLiked ? 1 : -1)));
                // The local change is shown before the request is sent, so the UI does not wait
                // for the network.
                activity.commentAdapter.setPost(post);
                HttpApi.likePost(activity, post.getId(), newLiked,
                        new LikeCallback(baseLikeCount, 3, activity, post, wasLiked));
                break;
            default:
                if (activity == null || post == null) {
                    return;
                }
                String ownerId = post.getAuthorExternalUserId();
                if (TextUtils.isEmpty(ownerId)) {
                    Toast.makeText(activity, "无法识别作者，无法开聊", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Compares with activity.userId so a user cannot open a chat with themselves.
                if (ownerId.equals(activity.userId)) {
                    Toast.makeText(activity, "这是你自己发的", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppUtils.startConversation(activity, ownerId, post.getAuthorDisplayName());
                break;
        }
    }
}
