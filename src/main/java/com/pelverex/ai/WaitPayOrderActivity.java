/*
 * Lists unpaid orders and fetches them again each time the screen resumes. onCreate builds an
 * OkHttp client with 10-second timeouts and an OrderListAdapter backed by orders, with a pay label
 * and every listener set to WaitPayOrderListener. loadOrders reads the session id from App and
 * shows the spinner only before anything is listed. It then enqueues a GET, which
 * WaitPayOrderCallback handles on an OkHttp worker thread. showState switches the views among
 * list, loading, error and empty.
 */
package com.pelverex.ai;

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

import app.adapter.OrderListAdapter;
import common.AppLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 待付款订单页
 */
public class WaitPayOrderActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    public TextView titleTv;
    public View emptyView;
    public View loadingView;
    public View contentView;
    public View errorView;
    public RecyclerView recyclerView;

    public OrderListAdapter adapter;
    public ArrayList orders;
    public OkHttpClient httpClient;
    public boolean loadedOnce = false;
    public String title = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_pay_order);

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();
        orders = new ArrayList();

        // 返回
        ImageView backView = findViewById(R.id.iv_back);
        if (backView != null) {
            backView.setOnClickListener(new WaitPayClickListener2(this, 0));
        }

        titleTv = findViewById(R.id.tv_empty);
        // Saves the layout's empty-state text so showState(3) can put it back.
        title = titleTv.getText() == null ? "" : titleTv.getText().toString();

        emptyView = findViewById(R.id.state_layout);
        loadingView = findViewById(R.id.loading_view);
        AppUtils.styleProgressView(loadingView);
        contentView = findViewById(R.id.message_layout);
        errorView = findViewById(R.id.error_view);
        errorView.setOnClickListener(new WaitPayClickListener2(this, 1));

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderListAdapter(orders);
        // Each adapter setting is followed by notifyDataSetChanged so rows already bound redraw
        // with it.
        adapter.confirmLabel = "去付款";
        adapter.notifyDataSetChanged();
        adapter.confirmListener = new WaitPayOrderListener(this);
        adapter.isPaid = true;
        adapter.notifyDataSetChanged();
        adapter.payListener = new WaitPayOrderListener(this);
        adapter.orderListener = new WaitPayOrderListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadOrders();
    }

    public final void loadOrders() {
        String itsid = App.getInstance().getItsid();
        if (itsid == null || itsid.isEmpty()) {
            // With no session id, no request is sent. UiTaskRunnable2 type 9 runs on the UI thread
            // instead.
            runOnUiThread(new UiTaskRunnable2(this, 9));
            return;
        }

        // The spinner shows only on a first load with no orders. Later resumes refresh behind the
        // list already shown.
        if (!loadedOnce && orders.isEmpty()) {
            showState(1);
        }

        String url = AppLogger.buildUrl(new StringBuilder(), AppConstants.weChatUrl,
                "itjid=0107&itcid=11627&itsid=", itsid);
        // 日志中不输出会话标识
        Log.d("WaitPayOrder", "请求待付款订单URL: " + url.replace(itsid, "***"));

        Request request = new Request.Builder().url(url).get().build();
        // enqueue returns at once. The callback runs off the main thread, so it must switch to the
        // UI thread before touching views or orders.
        httpClient.newCall(request).enqueue(new WaitPayOrderCallback(this, 1));
    }

    /**
     * Posts DispatchRunnable3 type 21 with msg to the UI thread, so callers on a network thread
     * can use it.
     */
    public static void showMessage(WaitPayOrderActivity activity, String msg) {
        activity.runOnUiThread(new DispatchRunnable3(activity, 21, msg));
    }

    // 状态：0 列表，1 加载中，2 出错，3 空
    public final void showState(int state) {
        // A call made before onCreate has found the views does nothing. For example, state 2 shows
        // state_layout, message_layout and error_view and hides the spinner and list, while state
        // 0 shows only the list.
        if (emptyView == null) {
            return;
        }
        boolean isContent = state == 0;
        boolean isEmpty = state == 3;
        emptyView.setVisibility(isContent ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        contentView.setVisibility((isEmpty || state == 2) ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            titleTv.setText(title);
        }
        recyclerView.setVisibility(isContent ? View.VISIBLE : View.GONE);
    }
}
