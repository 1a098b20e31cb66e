/*
 * Lists orders waiting for review and loads them on every resume through a GET with 10-second
 * timeouts, handled by DeviceEventDispatcher type 22. The list uses a MultiTypeAdapter built with
 * 3 and backed by orders, and reports item clicks to InstructionItemClickListener. When a started
 * screen returns RESULT_OK for request 100, the row at pendingPosition is removed locally with no
 * reload. pendingPosition must be set to that row before the screen is started.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.adapter.MultiTypeAdapter;
import common.AppLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 待评价订单页
 */
public class WaitReviewActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    public TextView titleTv;
    public View emptyView;
    public View loadingView;
    public View contentView;
    public View errorView;
    public RecyclerView recyclerView;

    public MultiTypeAdapter adapter;
    public ArrayList orders;
    public OkHttpClient httpClient;
    public boolean loadedOnce = false;
    public String title = "";
    /**
     * -1 means no row is waiting for a result. onActivityResult resets it to -1 after removing the
     * row.
     */
    public int pendingPosition = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_review);

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();
        orders = new ArrayList();

        ImageView backView = findViewById(R.id.iv_back);
        if (backView != null) {
            backView.setOnClickListener(new WaitReviewClickListener(this, 0));
        }

        titleTv = findViewById(R.id.tv_empty);
        title = titleTv.getText() == null ? "" : titleTv.getText().toString();

        // Here contentView is state_layout and emptyView is message_layout, the reverse of
        // WaitPayOrderActivity's naming, and showState below is written to match.
        contentView = findViewById(R.id.state_layout);
        loadingView = findViewById(R.id.loading_view);
        AppUtils.styleProgressView(loadingView);
        emptyView = findViewById(R.id.message_layout);
        errorView = findViewById(R.id.error_view);
        errorView.setOnClickListener(new WaitReviewClickListener(this, 1));

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        MultiTypeAdapter multiTypeAdapter = new MultiTypeAdapter(3);
        multiTypeAdapter.items = orders;
        adapter = multiTypeAdapter;
        multiTypeAdapter.owner = new InstructionItemClickListener(this);
        recyclerView.setAdapter(multiTypeAdapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadOrders();
    }

    public final void loadOrders() {
        String itsid = App.getInstance().getItsid();
        if (itsid == null || itsid.isEmpty()) {
            // With no session id it posts a login prompt (DispatchRunnable3 type 25) and
            // UiTaskRunnable2 type 10, and sends no request.
            runOnUiThread(new DispatchRunnable3(this, 25, "请先登录"));
            runOnUiThread(new UiTaskRunnable2(this, 10));
            return;
        }

        // The spinner shows only on a first load with nothing listed. Otherwise the old list stays
        // up during the refresh.
        if (!loadedOnce && orders.isEmpty()) {
            showState(1);
        }

        String url = AppLogger.buildUrl(new StringBuilder(), AppConstants.weChatUrl,
                "itjid=0107&itcid=11629&itsid=", itsid);
        // 日志中不输出会话标识
        Log.d("WaitReviewActivity", "请求待评价订单URL: " + url.replace(itsid, "***"));

        Request request = new Request.Builder().url(url).get().build();
        // The response arrives on an OkHttp thread, so DeviceEventDispatcher must switch to the UI
        // thread before changing orders or views.
        httpClient.newCall(request).enqueue(new DeviceEventDispatcher(this, 22));
    }

    // 状态：0 列表，1 加载中，2 出错，3 空
    public final void showState(int state) {
        // For example, state 3 shows state_layout and message_layout, hides the spinner, error
        // view and list, and restores the saved tv_empty text. State 0 hides everything but the
        // list.
        if (contentView == null) {
            return;
        }
        boolean isContent = state == 0;
        boolean isEmpty = state == 3;
        contentView.setVisibility(isContent ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility((isEmpty || state == 2) ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            titleTv.setText(title);
        }
        recyclerView.setVisibility(isContent ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All checks must hold: request 100, RESULT_OK, and an index inside orders. An unset (-1)
        // or out-of-range position removes nothing.
        if (requestCode == 100 && resultCode == RESULT_OK && pendingPosition >= 0 && pendingPosition < orders.size()) {
            orders.remove(pendingPosition);
            adapter.notifyItemRemoved(pendingPosition);
            pendingPosition = -1;
            if (orders.isEmpty()) {
                // When the last row is gone, UiTaskRunnable2 type 10 runs, the same task used when
                // there is no session id.
                runOnUiThread(new UiTaskRunnable2(this, 10));
            }
        }
    }
}
