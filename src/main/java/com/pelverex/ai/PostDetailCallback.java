/*
 * Receives the results of two PostDetailActivity requests through one SpeechResultCallback
 * implementation. Kind 0 handles loading the post. Any other kind handles submitting a comment.
 * Each branch casts the result to the type that request delivers and writes directly into the
 * activity's public views and fields.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.model.Post;
import com.pelverex.ai.service.PostCommentHolder;
import com.pelverex.ai.service.SpeechResultCallback;

import java.util.ArrayList;

public final class PostDetailCallback implements SpeechResultCallback {
    public final int kind;
    public final PostDetailActivity activity;

    public PostDetailCallback(PostDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object object) {
        int kind = this.kind; switch (kind) {
            case 0: {
                // A null post is treated as deleted: the user gets a toast and the screen closes.
                final Post post = (Post) object;
                PostDetailActivity activity = this.activity;
                if (post == null) {
                    Toast.makeText(activity, "动态不存在或已删除", Toast.LENGTH_SHORT).show();
                    activity.finish();
                    return;
                }
                activity.post = post;
                // The post is stored on the activity before the adapter gets it, so later comment
                // results can update its count.
                activity.commentAdapter.setPost(post);
                activity.dtLoading.setVisibility(View.GONE);
                activity.commentList.setVisibility(View.VISIBLE);
                activity.dtError.setVisibility(View.VISIBLE);
                break; }
            default: {
                final PostCommentHolder result = (PostCommentHolder) object;
                final PostDetailActivity activity = this.activity;
                // Clearing this flag and re-enabling send lets the user post again; the error path
                // does the same, so a failed submit never leaves the button locked.
                activity.postLoaded = false;
                activity.sendButton.setEnabled(true);
                // The input is only cleared on success; on error the typed text is kept for a
                // retry.
                activity.replyInput.setText("");
                if (result != null) {
                    if (result.comment != null) {
                        ArrayList comments = new ArrayList<>();
                        comments.add(result.comment);
                        // The single new comment is wrapped in a list because the adapter appends
                        // batches.
                        activity.commentAdapter.addComments(comments);
                    }
                    if (activity.post != null) {
                        // The result's index becomes the post's comment count, and the post is
                        // passed back to the adapter so the header shows the new value.
                        activity.post.setCommentCount(result.index);
                        activity.commentAdapter.setPost(activity.post);
                    }
                }
                break; }
        } }

    @Override 
    public final void onError2(String message) {
        int kind = this.kind; switch (kind) {
            case 0: {
                com.baidu.mapapi.map.f_2.v("帖子加载失败: ", message, "PostDetail");
                PostDetailActivity activity1 = this.activity;
                // The result depends on whether a post is already on screen: before the first load
                // succeeds, the empty state replaces the list; after it, the content stays and
                // only a toast reports the failed refresh.
                if (activity1.post == null) {
                    activity1.dtLoading.setVisibility(View.VISIBLE);
                    activity1.dtNetworkProgress.setVisibility(View.GONE);
                    activity1.dtCommentEmpty.setVisibility(View.VISIBLE);
                    activity1.commentList.setVisibility(View.GONE);
                    activity1.dtError.setVisibility(View.GONE);
                } else {
                    Toast.makeText(activity1, "刷新失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                final PostDetailActivity activity2 = this.activity;
                activity2.postLoaded = false;
                activity2.sendButton.setEnabled(true);
                Toast.makeText(activity2, "评论失败: " + message, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
