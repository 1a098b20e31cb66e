/*
 * Handles taps on the post detail screen, with the action fixed at construction. Action 0 closes
 * the activity, 1 posts the reply input as a comment, and any other value shows the loading
 * placeholder and reloads the post and its comments. Posting sets postLoaded and disables
 * sendButton before the request, so repeated taps return early. Both the HTTP response and a
 * failure while building the request are routed to the same PostDetailCallback.
 */
package com.pelverex.ai;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import net.HttpCallbackAdapter;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.HttpApi;
import com.pelverex.ai.service.RelayHttp;

import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * 帖子详情页的点击处理：0 返回，1 发表评论，其余刷新帖子和评论。
 */
public final class PostDetailClickListener implements View.OnClickListener {
    public final int action;
    public final PostDetailActivity activity;

    public PostDetailClickListener(PostDetailActivity postDetailActivity, int n) {
        this.action = n;
        this.activity = postDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        PostDetailActivity postDetailActivity = this.activity;
        switch (this.action) {
            case 0:
                {
                    final int b = PostDetailActivity.DEFAULT_MODE;
                    postDetailActivity.finish();
                } break;
            case 1:
                {
                    // postLoaded works as an in-flight flag on this path. While it is true, taps
                    // do nothing; it is set below only after the input passes the empty check.
                    if (postDetailActivity.postLoaded) return;
                    // A null Editable becomes an empty string, which the next check rejects with a
                    // toast without touching the flag or the button.
                    final String string = (postDetailActivity.replyInput.getText() == null) ? "" : f_2.i(postDetailActivity.replyInput);
                    if (TextUtils.isEmpty((CharSequence)string)) {
                        Toast.makeText(postDetailActivity, (CharSequence)"评论不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    postDetailActivity.postLoaded = true;
                    postDetailActivity.sendButton.setEnabled(false);
                    long postId = postDetailActivity.postId;
                    PostDetailCallback callback = new PostDetailCallback(postDetailActivity, 1);
                    MediaType jsonType = HttpApi.jsonMediaType;
                    try {
                        // The body carries the external user id and the comment text.
                        // JSONObject.put can throw JSONException, and the catch passes its message
                        // to notifyError with the same callback.
                        JSONObject object = new JSONObject();
                        object.put("external_user_id", RelayHttp.getStoredToken(postDetailActivity));
                        object.put("content", string != null ? string : "");
                        HttpApi.sendRequest("https://api.example:5001/api/v1/yueyue/posts/" + postId
                                + "/comments", "POST", object.toString(), new HttpCallbackAdapter(callback, 23));
                    } catch (Exception e) {
                        HttpApi.notifyError(callback, "构建评论请求失败: " + e.getMessage());
                    }
                } break;
            default:
                {
                    final int b2 = PostDetailActivity.DEFAULT_MODE;
                    // The placeholder is shown before the post and comment requests are started.
                    postDetailActivity.showLoadingPlaceholder();
                    postDetailActivity.loadPost();
                    postDetailActivity.loadComments(true);
                    break;
                }
        }
    }
}
