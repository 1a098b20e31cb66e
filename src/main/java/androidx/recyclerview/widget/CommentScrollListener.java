/*
 * Project scroll listener (not part of RecyclerView): pages in more comments on the post detail
 * screen once the list is scrolled down to its last rows. kind is the caller's tag (2: comments).
 */
package androidx.recyclerview.widget;

import app.adapter.PostDetailAdapter;

import com.pelverex.ai.PostDetailActivity;

public final class CommentScrollListener extends RecyclerView.OnScrollListener {
    public final PostDetailActivity activity;
    public final int kind;

    public CommentScrollListener(PostDetailActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only a downward scroll can reach the end; loadComments itself drops overlapping loads.
        if (dy <= 0) return;
        PostDetailAdapter adapter = activity.commentAdapter;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (adapter == null || adapter.noMore || adapter.loadFailed || !(manager instanceof LinearLayoutManager)) return;
        int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        if (last >= adapter.getItemCount() - 2) {
            activity.loadComments(false);
        }
    }
}
