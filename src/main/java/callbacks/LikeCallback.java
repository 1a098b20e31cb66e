/*
 * Result of a like/unlike request sent from the post detail screen. The post was already changed
 * locally before the request; success applies the server's liked flag and count (a ScoState),
 * failure puts back the liked flag and count from before the tap. Either way the header row is
 * redrawn on the UI thread.
 */
package callbacks;

import android.widget.Toast;

import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.model.Post;
import com.pelverex.ai.service.ScoState;
import com.pelverex.ai.service.SpeechResultCallback;

public final class LikeCallback implements SpeechResultCallback {
    public final int baseLikeCount;
    public final int kind;
    public final PostDetailActivity activity;
    public final Post post;
    public final boolean wasLiked;

    public LikeCallback(int baseLikeCount, int kind, PostDetailActivity activity, Post post, boolean wasLiked) {
        this.baseLikeCount = baseLikeCount;
        this.kind = kind;
        this.activity = activity;
        this.post = post;
        this.wasLiked = wasLiked;
    }

    @Override
    public final void onSuccess(Object result) {
        ScoState state = (ScoState) result;
        activity.runOnUiThread(() -> {
            post.setLiked(state.enabled);
            post.setLikeCount(Math.max(0, state.retryCount));
            activity.commentAdapter.setPost(post);
        });
    }

    @Override
    public final void onError2(String errorMessage) {
        activity.runOnUiThread(() -> {
            post.setLiked(wasLiked);
            post.setLikeCount(baseLikeCount);
            activity.commentAdapter.setPost(post);
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        });
    }
}
