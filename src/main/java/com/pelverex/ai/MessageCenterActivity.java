/*
 * 消息中心：分页列出系统消息（下拉刷新、滑到底加载下一页），点开一条即标记已读并进入详情；
 * 从推送打开时带 extra_msg_id，第一页加载后直接打开那条消息。
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelverex.ai.model.SystemMessage;
import com.pelverex.ai.service.QueueState;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.RequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MessageCenterActivity extends AppCompatActivity {
    /** 未设置的消息 id / 页码 */
    public static final int UNSET = 0;
    private static final String API = "https://service.example:5001/api/v1/assistant/messages";
    private static final int PAGE_SIZE = 20;

    public app.adapter.MultiTypeAdapter messageAdapter;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView tipView;
    public boolean tipClickable;
    public boolean loading;
    /** 服务器还有更多页 */
    public boolean refreshing;
    public int page = UNSET;
    public int requestSeq;
    public long pendingMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        recyclerView = findViewById(R.id.message_center_list);
        swipeRefreshLayout = findViewById(R.id.message_center_refresh);
        tipView = findViewById(R.id.message_center_tip);
        findViewById(R.id.message_center_back).setOnClickListener(new MessageCenterClickListener(this, 0));
        findViewById(R.id.message_center_read_all).setOnClickListener(new MessageCenterClickListener(this, 1));
        tipView.setOnClickListener(new MessageCenterClickListener(this, 2));

        MessageRefreshListener refreshListener = new MessageRefreshListener(this);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // the adapter's system-message rows (type 1), whose taps reach the refresh listener
        messageAdapter = new app.adapter.MultiTypeAdapter(refreshListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // 滑到最后几条时加载下一页
                if (dy > 0 && refreshing && !loading
                        && layoutManager.findLastVisibleItemPosition() >= messageAdapter.items.size() - 3) {
                    loadMessages(page + 1, false);
                }
            }
        });
        pendingMessageId = getIntent().getLongExtra("extra_msg_id", 0L);
        loadMessages(1, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        long id = intent.getLongExtra("extra_msg_id", 0L);
        if (id > 0) {
            SystemMessage message = findMessageById(id);
            if (message != null) {
                markAsRead(message);
                openDetail(message);
            } else {
                fetchMessage(id);
            }
        }
    }

    public final void showTip(String text, boolean clickable) {
        tipClickable = clickable;
        tipView.setText(text);
        tipView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /** 加载第 page 页；refresh 为 true 时替换整个列表 */
    public final void loadMessages(int page, boolean refresh) {
        String token = RelayHttp.getStoredToken(this);
        int id = ++requestSeq;
        MessageLoadCallback callback = new MessageLoadCallback(this, id, page, refresh);
        if (token.isEmpty()) {
            requestSeq = id;
            runOnUiThread(() -> callback.onError("请先登录"));
            return;
        }
        loading = true;
        if (refresh) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // callback 比较的是自己的 requestId 和页面当前的 requestSeq，页码放在 callback 的 requestSeq 里
        callback.requestId = id;
        Request request = new Request.Builder()
                .url(API + "?external_user_id=" + token + "&page=" + page + "&page_size=" + PAGE_SIZE)
                .get().build();
        RelayHttp.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> callback.onError("网络异常，请稍后重试"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data") != null ? json.optJSONObject("data") : json;
                    JSONArray array = data.optJSONArray("items");
                    QueueState state = new QueueState();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            state.items.add(SystemMessage.fromJson(array.getJSONObject(i)));
                        }
                    }
                    state.active = data.optBoolean("has_more", array != null && array.length() >= PAGE_SIZE);
                    runOnUiThread(() -> callback.onSuccess(state));
                } catch (Exception e) {
                    runOnUiThread(() -> callback.onError("加载失败: " + e.getMessage()));
                }
            }
        });
    }

    public final SystemMessage findMessageById(long id) {
        for (Object item : messageAdapter.items) {
            if (item instanceof SystemMessage && ((SystemMessage) item).id == id) {
                return (SystemMessage) item;
            }
        }
        return null;
    }

    /** 列表里没有的消息单独取回，取到后打开 */
    public final void fetchMessage(long id) {
        String token = RelayHttp.getStoredToken(this);
        MessageCenterCallback callback = new MessageCenterCallback(this, 1);
        Request request = new Request.Builder()
                .url(API + "/" + id + "?external_user_id=" + token).get().build();
        RelayHttp.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> callback.onError("消息加载失败"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data") != null ? json.optJSONObject("data") : json;
                    SystemMessage message = SystemMessage.fromJson(data);
                    runOnUiThread(() -> callback.onSuccess(message));
                } catch (Exception e) {
                    runOnUiThread(() -> callback.onError("消息加载失败"));
                }
            }
        });
    }

    public final void markAsRead(SystemMessage message) {
        if (message == null || message.read) {
            return;
        }
        message.read = true;
        messageAdapter.notifyDataSetChanged();
        String token = RelayHttp.getStoredToken(this);
        if (token.isEmpty()) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("external_user_id", token);
        } catch (Exception ignored) {
        }
        Request request = new Request.Builder().url(API + "/" + message.id + "/read")
                .post(RequestBody.create(json.toString(), RequestHelper.JSON_TYPE)).build();
        RelayHttp.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    public final void openDetail(SystemMessage message) {
        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("title", message.title);
        intent.putExtra("content", message.content);
        intent.putExtra("time", message.publishedAt.isEmpty() ? message.createdAt : message.publishedAt);
        startActivity(intent);
    }
}
