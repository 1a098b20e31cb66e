/*
 * Shows one post and its paged comments, identified by the post_id extra; a missing or
 * non-positive id ends the activity before any view is wired. After setup, loadPost and
 * loadComments(true) are fired together, each with its own callback object. loadingComments guards
 * comment paging: it is set before each request, and until it is cleared every further
 * loadComments call returns at once. nextCursor holds the position that a non-refresh load
 * continues from.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.CommentScrollListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PostDetailAdapter;

import com.pelverex.ai.model.Post;
import com.pelverex.ai.service.HttpApi;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.util.AppUtils;

import feed.CommentLoadCallback;

import net.HttpCallbackAdapter;

/**
 * 帖子详情：加载帖子内容与分页评论，底部为回复输入行。
 */
public class PostDetailActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    public long postId;
    public long nextCursor = 0;
    public boolean loadingComments = false;
    public boolean postLoaded = false;
    public String userId = "";
    public Post post;

    public PostDetailAdapter commentAdapter;
    public RecyclerView commentList;

    public EditText replyInput;
    public TextView  sendButton;
    public View dtLoading, dtNetworkProgress, dtCommentEmpty, dtError;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_post_detail);

        postId = getIntent().getLongExtra("post_id", 0);
        // getLongExtra returns 0 when the extra is absent, so this also catches a launch with no
        // id; the return keeps the rest of setup from running.
        if (postId <= 0) {
            Toast.makeText(this, "动态不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        userId = RelayHttp.getStoredToken(this);

        findViewById(R.id.back_button).setOnClickListener(new PostDetailClickListener(this, 0));

        // —— 回复输入区 ——
        replyInput = findViewById(R.id.reply_input);
        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(new PostDetailClickListener(this, 1));

        // —— 评论列表 ——
        commentList = findViewById(R.id.comment_list);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new PostDetailAdapter(this);
        commentList.setAdapter(commentAdapter);

        dtLoading = findViewById(R.id.dt_loading);

        dtNetworkProgress = findViewById(R.id.dt_network_progress);
        AppUtils.styleProgressView(dtNetworkProgress);

        dtCommentEmpty = findViewById(R.id.dt_comment_empty);
        dtError = findViewById(R.id.dt_error);

        findViewById(R.id.btn_retry).setOnClickListener(new PostDetailClickListener(this, 2));

        commentList.addOnScrollListener(new CommentScrollListener(this, 2));

        loadPost();
        loadComments(true);
    }

    /** GET 单条帖子详情；尚无帖子数据时先显示加载占位。 */
    public final void loadPost() {
        // Only a load with no post yet shows the placeholder; a reload with a post already held
        // keeps the current content on screen.
        if (post == null) {
            showLoadingPlaceholder();
        }
        PostDetailCallback callback = new PostDetailCallback(this, 0);
        String storedUserId = RelayHttp.getStoredToken(this);
        // The user id query is added only when a stored id exists, and the id is URL-encoded.
        HttpApi.sendRequest(new StringBuilder("https://www.app.example:5001/api/v1/yueyue/posts/").append(postId)
                .append(TextUtils.isEmpty(storedUserId) ? "" : "?external_user_id=" + HttpApi.urlEncode(storedUserId)).toString(),
                "GET", null, new HttpCallbackAdapter(callback, 21));
    }

    /** 加载占位：显示加载视图，隐藏评论列表、空评论和错误视图 */
    public final void showLoadingPlaceholder() {
        dtLoading.setVisibility(View.VISIBLE);
        dtNetworkProgress.setVisibility(View.VISIBLE);
        dtCommentEmpty.setVisibility(View.GONE);
        commentList.setVisibility(View.GONE);
        dtError.setVisibility(View.GONE);
    }

    /** 分页拉评论：refresh=true 从头加载，否则按 nextCursor 续翻 */
    public final void loadComments(boolean refresh) {
        // Drops overlapping requests, so a refresh asked for while a page is loading is ignored
        // rather than queued.
        if (loadingComments) return;
        loadingComments = true;
        // The adapter flags are set and redrawn before the request, so the list shows its loading
        // state at once.
        commentAdapter.loading = true;
        commentAdapter.loadFailed = false;
        commentAdapter.notifyDataSetChanged();

        long cursor = refresh ? 0 : nextCursor;
        CommentLoadCallback callback = new CommentLoadCallback(this, refresh);
        StringBuilder url = new StringBuilder("https://www.app.example:5001/api/v1/yueyue/posts/")
                .append(postId).append("/comments");
        // Cursor 0 means the first page and sends no query; for example, nextCursor 40 on a
        // non-refresh load adds ?cursor=40.
        if (cursor > 0) {
            url.append("?cursor=");
            url.append(cursor);
        }
        HttpApi.sendRequest(url.toString(), "GET", null, new HttpCallbackAdapter(callback, 20));
    }

}
