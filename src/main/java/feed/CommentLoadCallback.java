/*
 * Receives one page of a post's comments for PostDetailActivity (HttpCallbackAdapter kind 20
 * hands over the page object). A refresh replaces the loaded comments, a later page is appended;
 * the next cursor and the adapter's loading, no-more and failure flags follow the reply.
 */
package feed;

import android.util.Log;

import app.adapter.PostDetailAdapter;

import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.model.PostComment;
import com.pelverex.ai.service.SpeechResultCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommentLoadCallback implements SpeechResultCallback {
    public final PostDetailActivity activity;
    public final boolean refresh;

    public CommentLoadCallback(PostDetailActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public void onSuccess(Object result) {
        // The page is a JSONObject; a null page gives an empty list and cursor 0, which marks that
        // there are no more pages.
        JSONObject page = (JSONObject) result;
        PostDetailAdapter adapter = activity.commentAdapter;
        ArrayList<PostComment> list = new ArrayList<>();
        JSONArray array = page != null ? page.optJSONArray("comments") : null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Null entries and items that PostComment.fromJson turns into null are skipped, so
                // the list may be shorter than the array.
                PostComment comment = item != null ? PostComment.fromJson(item) : null;
                if (comment != null) {
                    list.add(comment);
                }
            }
        }
        // 0 或缺省表示没有下一页
        activity.nextCursor = page != null ? page.optLong("next_cursor", 0) : 0;
        // Both the activity's and the adapter's loading flags are cleared, and a success also
        // clears any earlier failure.
        activity.loadingComments = false;
        adapter.loading = false;
        adapter.loadFailed = false;
        adapter.loaded = true;
        adapter.noMore = activity.nextCursor <= 0;
        // The old comments are cleared only after the new page is parsed, and both the clear and
        // the append happen before one notifyDataSetChanged.
        if (refresh) {
            adapter.comments.clear();
        }
        adapter.comments.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError2(String errorMessage) {
        Log.e("PostDetail", "评论加载失败: " + errorMessage);
        activity.loadingComments = false;
        PostDetailAdapter adapter = activity.commentAdapter;
        adapter.loading = false;
        adapter.loadFailed = true;
        adapter.notifyDataSetChanged();
    }
}
