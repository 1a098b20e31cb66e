/*
 * Feeds a list for a post detail screen: position 0 shows the post itself, position 1 a
 * comment-count title, then one row per loaded comment, then at most one trailing row that is
 * either a load-status footer or an empty-state message. The activity supplies the post through
 * setPost and appends pages through addComments. It also sets the public loading, noMore,
 * loadFailed and loaded flags, which getItemCount, getItemViewType and isEmptyState read to decide
 * which trailing row exists. onCreateViewHolder inflates a holder per view type, and
 * onBindViewHolder binds each holder by checking its class.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelverex.ai.ActionClickListener;
import com.pelverex.ai.ActiveFileClickListener;
import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.model.Post;
import com.pelverex.ai.model.PostComment;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.PostImageView;

import java.util.ArrayList;
import java.util.List;

public final class PostDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    /**
     * These values are only distinct tags shared by getItemViewType and onCreateViewHolder; their numeric order does not
     * follow the row order.
     */
    private static final int TYPE_COMMENT_HAEADER = 4;
    private static final int TYPE_COMMENT = 1;
    private static final int TYPE_EMPTY_COMMENT = 2;
    private static final int TYPE_EMPTY_STATE = 3;

    /**
     * Loaded comments in display order; element i is shown at position i + 2, and entries are cast
     * to PostComment when bound.
     */
    public final ArrayList comments = new ArrayList();
    public final PostDetailActivity activity;
    /**
     * If any of loading, noMore or loadFailed is true, a footer row is added; when its text is
     * chosen, failure outranks loading, which outranks no-more.
     */
    public boolean loading;
    public boolean noMore;
    public boolean loadFailed;
    public Post post;
    /**
     * Until this is set, an empty comment list shows no empty-state row.
     */
    public boolean loaded;

    public PostDetailAdapter(PostDetailActivity activity) {
        this.activity = activity;
    }

    public final void addComments(List list) {
        // Null or empty pages change nothing, so no rows are announced.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Sampled before addAll, because adding comments makes isEmptyState false. If it was true,
        // the empty-state row at position 2 is being replaced, so the change is not a pure append
        // and the notifyDataSetChanged() path is taken instead of the range call.
        boolean wasState = isEmptyState();
        int startIndex = comments.size();
        comments.addAll(list);
        if (wasState) {
            notifyDataSetChanged();
        } else {
            // New rows start after the header, the title and the existing comments: with 3
            // comments and 2 added, the range begins at 5 and spans 2 rows.
            notifyItemRangeInserted(startIndex + 2, list.size());
        }
    }

    public final void setPost(Post post) {
        this.post = post;
        notifyItemChanged(0);
        notifyItemChanged(1);
    }

    // Header and comment title rows, the comments, then an optional footer and empty-state row.
    @Override
    public final int getItemCount() {
        // At most one trailing row is ever added: isEmptyState requires all three footer flags to
        // be false, so it and offset are never both 1. Example: 3 comments while loading gives 2 +
        // 3 + 1 = 6; loaded with no comments and no flags gives 2 + 0 + 1 = 3.
        int offset = noMore || loading || loadFailed ? 1 : 0;
        int n = 2 + comments.size();
        if (isEmptyState()) {
            offset++;
        }
        return n + offset;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        if (position == 1) {
            return TYPE_COMMENT_HAEADER;
        }
        int pos = position - 2;
        if (pos < comments.size()) {
            return TYPE_COMMENT;
        }
        // Any position past the comments is the single trailing row, and isEmptyState picks its
        // type. With 3 comments and loading, position 5 gives pos 3 and the footer type.
        return isEmptyState() ? TYPE_EMPTY_STATE : TYPE_EMPTY_COMMENT;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are told apart by class, matching the classes onCreateViewHolder creates for each view type.
        if (holder instanceof AdapterHolder) {
            AdapterHolder h = (AdapterHolder) holder;
            Post post = this.post;
            View itemView = h.itemView;
            PostDetailActivity activity = h.adapter.activity;
            // Nothing is bound until setPost has supplied a post.
            if (itemView == null || post == null) {
                return;
            }
            Context context = itemView.getContext();
            ImageView authorAvatar = itemView.findViewById(R.id.authorAvatar);
            TextView authorInitial = itemView.findViewById(R.id.authorInitial);
            TextView authorName = itemView.findViewById(R.id.authorName);
            TextView timestamp = itemView.findViewById(R.id.timestamp);
            TextView postContent = itemView.findViewById(R.id.postContent);
            ImageView likeIcon = itemView.findViewById(R.id.likeIcon);
            TextView likeText = itemView.findViewById(R.id.likeText);
            TextView commentText = itemView.findViewById(R.id.commentText);
            ImageView commentIcon = itemView.findViewById(R.id.commentIcon);
            ImageView icon = itemView.findViewById(R.id.shareIcon);
            TextView text = itemView.findViewById(R.id.shareText);
            View divider = itemView.findViewById(R.id.divider);
            // Colors are applied as literal ARGB ints on every bind rather than taken from the
            // layout.
            authorName.setTextColor(-15066598);
            postContent.setTextColor(-13421773);
            timestamp.setTextColor(-5197648);
            commentText.setTextColor(-7697782);
            text.setTextColor(-7697782);
            commentIcon.setImageTintList(ColorStateList.valueOf(-7697782));
            icon.setImageTintList(ColorStateList.valueOf(-7697782));
            divider.setBackgroundColor(335544320);
            authorName.setText(post.getAuthorDisplayName());
            timestamp.setText(AppUtils.formatRelativeTime(post.getCreatedAt()));
            // A non-empty avatar URL shows the image cropped through CircleFitTransformation;
            // otherwise the text initial is shown. Visibility (8 is GONE, 0 is VISIBLE) is set
            // both ways because the view is reused.
            if (!TextUtils.isEmpty(post.getAuthorAvatar())) {
                authorInitial.setVisibility(View.GONE);
                authorAvatar.setVisibility(View.VISIBLE);
                Glide.with(context).load(post.getAuthorAvatar()).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleFitTransformation()).into(authorAvatar);
            } else {
                authorAvatar.setVisibility(View.GONE);
                authorInitial.setVisibility(View.VISIBLE);
                String displayName = post.getAuthorDisplayName();
                // Shows the first char of the display name, or "?" when the name is null or empty.
                authorInitial.setText(TextUtils.isEmpty(displayName) ? "?" : displayName.substring(0, 1));
            }
            if (TextUtils.isEmpty(post.getContent())) {
                postContent.setVisibility(View.GONE);
            } else {
                postContent.setVisibility(View.VISIBLE);
                postContent.setText(post.getContent());
            }
            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.postImages);
            if (linearLayout != null) {
                // The image grid is rebuilt from scratch on every bind, so rows left from a reused
                // view are cleared first.
                linearLayout.removeAllViews();
                List images = post.getImages();
                if (images.isEmpty()) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                    int size = images.size();
                    // Columns per row: one image gets 1, two or four get 2 (four makes a 2x2
                    // grid), and every other count gets 3. Example: 5 images give rows starting at
                    // 0 and 3, and the second row holds images 3 and 4 plus one filler.
                    int i = size <= 1 ? 1 : (size == 2 || size == 4) ? 2 : 3;
                    // A 4dp gap converted to pixels, used as the top margin between rows and the
                    // right margin between cells.
                    int round = Math.round(context.getResources().getDisplayMetrics().density * 4.0f);
                    for (int i2 = 0; i2 < size; i2 += i) {
                        LinearLayout linearLayout2 = new LinearLayout(context);
                        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                        // The first row gets no top margin, so gaps appear only between rows.
                        if (i2 > 0) {
                            layoutParams.topMargin = round;
                        }
                        linearLayout2.setLayoutParams(layoutParams);
                        for (int i3 = 0; i3 < i; i3++) {
                            int i4 = i2 + i3;
                            // z marks the last column, which gets no right margin.
                            boolean z = i3 == i - 1;
                            if (i4 < size) {
                                ImageView imageView;
                                LinearLayout.LayoutParams layoutParams2;
                                // A lone image fills the width at a fixed 240dp height. In a grid,
                                // each cell is a PostImageView with width 0 and weight 1, so the
                                // cells share the row equally.
                                if (size == 1) {
                                    imageView = new ImageView(context);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    layoutParams2 = new LinearLayout.LayoutParams(-1, Math.round(240.0f * context.getResources().getDisplayMetrics().density));
                                } else {
                                    imageView = new PostImageView(context, (AttributeSet) null);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    layoutParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                                }
                                if (!z) {
                                    layoutParams2.rightMargin = round;
                                }
                                imageView.setLayoutParams(layoutParams2);
                                imageView.setBackgroundColor(335544320);
                                Glide.with(context).load(post.getImages().get(i4)).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(imageView);
                                // The listener gets i4, the image's index within post.getImages().
                                imageView.setOnClickListener(new ActionClickListener(activity, post, i4));
                                linearLayout2.addView(imageView);
                            } else {
                                // Empty slots in a short last row get a weighted Space, so the
                                // real images keep the same width as in full rows.
                                Space space = new Space(context);
                                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, 1, 1.0f);
                                if (!z) {
                                    layoutParams3.rightMargin = round;
                                }
                                space.setLayoutParams(layoutParams3);
                                linearLayout2.addView(space);
                            }
                        }
                        linearLayout.addView(linearLayout2);
                    }
                }
            }
            likeIcon.setImageResource(post.isLiked() ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
            // A zero count shows the plain label instead of a number; the comment count below
            // follows the same rule.
            likeText.setText(post.getLikeCount() > 0 ? String.valueOf(post.getLikeCount()) : "点赞");
            likeText.setTextColor(post.isLiked() ? -15763858 : -7697782);
            likeIcon.setImageTintList(ColorStateList.valueOf(post.isLiked() ? -44462 : -7697782));
            commentText.setText(post.getCommentCount() > 0 ? String.valueOf(post.getCommentCount()) : "评论");
            // Like and share use one listener class, told apart by the int passed: 0 for like, 1
            // for share.
            itemView.findViewById(R.id.likeLayout).setOnClickListener(new PostClickListener(activity, post, 0));
            itemView.findViewById(R.id.commentLayout).setOnClickListener(new com.google.android.material.datepicker.ListRowClickListener(activity, post));
            itemView.findViewById(R.id.shareLayout).setOnClickListener(new PostClickListener(activity, post, 1));
            itemView.setOnClickListener(new ActiveFileClickListener(activity, post));
        } else if (holder instanceof AdapterTextViewHolder) {
            AdapterTextViewHolder h = (AdapterTextViewHolder) holder;
            PostDetailAdapter adapter = h.adapter;
            // Prefers the post's own comment count. When there is no post or that count is zero or
            // less, the number of loaded comments is used; with none at all, the title is the bare
            // label.
            int commentCount = adapter.post == null ? 0 : adapter.post.getCommentCount();
            if (commentCount <= 0) {
                commentCount = adapter.comments.size();
            }
            String s = commentCount > 0 ? com.baidu.mapapi.map.f_2.h(commentCount, "评论 ") : "评论";
            h.textView.setText(s);
        } else if (holder instanceof CenteredWordViewHolder) {
            CenteredWordViewHolder h = (CenteredWordViewHolder) holder;
            // Failure is checked before loading, so the retry text wins even if loading is also
            // set. Only that case gets a click listener; the others clear it because the holder
            // may be reused.
            if (h.adapter.loadFailed) {
                h.centeredText.setText("加载失败，点击重试");
                h.itemView.setOnClickListener(new com.google.android.material.datepicker.ListRowClickListener(h, 5));
            } else if (h.adapter.loading) {
                h.centeredText.setText("加载中…");
                h.itemView.setOnClickListener(null);
            } else {
                h.centeredText.setText("没有更多了");
                h.itemView.setOnClickListener(null);
            }
        } else if (!(holder instanceof EmptyViewHolder)) {
            WordViewHolder h = (WordViewHolder) holder;
            // Comment rows start at position 2, so position 2 maps to comments.get(0).
            int res = position - 2;
            PostComment comment = (PostComment) comments.get(res);
            if (comment == null) {
                return;
            }
            h.wordText.setText(comment.getAuthorDisplayName());
            String phone = AppUtils.formatRelativeTime(comment.getCreatedAt());
            h.phoneticText.setText(phone);
            h.meaningText.setText(comment.getContent());
            // The long-click listener receives this comment.
            h.itemView.setOnLongClickListener(new ActionLongClickListener(h, 0, comment));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each view type from getItemViewType maps to its own layout and holder class.
        if (viewType == TYPE_HEADER) {
            return new AdapterHolder(this, inflater.inflate(R.layout.item_post_detail_active, parent, false));
        }
        if (viewType == TYPE_COMMENT_HAEADER) {
            return new AdapterTextViewHolder(this, inflater.inflate(R.layout.item_active_comment_detail, parent, false));
        }
        if (viewType == TYPE_EMPTY_COMMENT) {
            return new CenteredWordViewHolder(this, inflater.inflate(R.layout.item_centered_word, parent, false));
        }
        if (viewType == TYPE_EMPTY_STATE) {
            return new EmptyViewHolder(inflater.inflate(R.layout.item_empty_state, parent, false));
        }
        // Any type not matched above, which is TYPE_COMMENT given the values getItemViewType returns, gets a
        // comment row holder.
        return new WordViewHolder(this, inflater.inflate(R.layout.item_active_comment, parent, false));
    }

    public final boolean isEmptyState() {
        // True only after the first load, with no comments and no footer flag set. This keeps the
        // empty-state row and the footer row mutually exclusive.
        return loaded && comments.isEmpty() && !loading && !loadFailed && !noMore;
    }

}
