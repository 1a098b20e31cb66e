/*
 * Turns the status code and body of a yueyue HTTP request into one success or error delivery on
 * the callback it was built with. -1 means no response; a status outside 200-299 becomes the
 * message HttpApi.buildHttpErrorMessage builds. kind picks how a good body is read: 20 a page of
 * comments (the JSON object as sent), 21 one post, 22 a published post (no payload), 23 a new
 * comment with the post's comment count, 25 and 26 the conversation status after a takeover or a
 * release.
 */
package net;

import com.pelverex.ai.model.Post;
import com.pelverex.ai.model.PostComment;
import com.pelverex.ai.service.CodeMessageListener;
import com.pelverex.ai.service.HttpApi;
import com.pelverex.ai.service.PostCommentHolder;
import com.pelverex.ai.service.ResultCallback3;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.SpeechResultCallback;

import org.json.JSONObject;

public final class HttpCallbackAdapter implements ResultCallback3, CodeMessageListener {
    /** SpeechResultCallback for kinds 20 to 22, ResultListener for 25 and 26. */
    public final Object callback;
    public final int kind;

    public HttpCallbackAdapter(Object callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onResult(int code, String body) {
        if (code == -1) {
            deliverError("网络请求失败");
            return;
        }
        if (code < 200 || code >= 300) {
            deliverError(HttpApi.buildHttpErrorMessage(code, body));
            return;
        }
        try {
            JSONObject json = new JSONObject(body != null && !body.isEmpty() ? body : "{}");
            switch (kind) {
                case 20:
                    deliverSuccess(json.optJSONObject("data") != null ? json.optJSONObject("data") : json);
                    return;
                case 21: {
                    // The post may come wrapped in "data" or "post"; a missing post is delivered as null.
                    JSONObject data = json.optJSONObject("data") != null ? json.optJSONObject("data") : json;
                    JSONObject post = data.optJSONObject("post") != null ? data.optJSONObject("post") : data;
                    deliverSuccess(post.has("id") ? Post.fromJson(post) : null);
                    return;
                }
                case 23: {
                    // A new comment: the comment itself and the post's comment count after it.
                    JSONObject data = json.optJSONObject("data") != null ? json.optJSONObject("data") : json;
                    JSONObject comment = data.optJSONObject("comment") != null ? data.optJSONObject("comment") : data;
                    PostCommentHolder holder = new PostCommentHolder();
                    holder.comment = comment.has("id") ? PostComment.fromJson(comment) : null;
                    holder.index = data.optInt("comment_count", 0);
                    deliverSuccess(holder);
                    return;
                }
                case 25:
                case 26: {
                    JSONObject data = RobotApi.unwrapRobotJson(json.toString());
                    JSONObject conversation = data.optJSONObject("conversation") != null ? data.optJSONObject("conversation") : data;
                    deliverSuccess(conversation.optString("status", kind == 25 ? "human_takeover" : ""));
                    return;
                }
                default:
                    deliverSuccess(null);
            }
        } catch (Exception e) {
            deliverError("解析响应失败: " + e.getMessage());
        }
    }

    private void deliverSuccess(Object result) {
        if (callback instanceof ResultListener) {
            RobotApi.postSuccess((ResultListener) callback, result);
        } else {
            HttpApi.notifySuccess((SpeechResultCallback) callback, result);
        }
    }

    private void deliverError(String message) {
        if (callback instanceof ResultListener) {
            RobotApi.postError((ResultListener) callback, message);
        } else {
            HttpApi.notifyError((SpeechResultCallback) callback, message);
        }
    }
}
