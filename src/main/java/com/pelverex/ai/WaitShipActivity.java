/*
 * Lists orders waiting for shipment, loaded through a GET with 10-second timeouts that
 * DeviceEventDispatcher type 23 handles. The OrderListAdapter shares orders, has isMerchant set
 * and a confirm-receipt label, and sends its ship, remind, action and evaluate events to
 * WaitShipCallback. Unlike the other order pages, onResume reloads only while needsRefresh is
 * true, and onActivityResult sets it back to true.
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

import app.adapter.OrderListAdapter;
import common.AppLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 待发货订单页
 */
public class WaitShipActivity extends AppCompatActivity {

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
    /**
     * Starts true so the first onResume loads. This class only ever sets it to true. If other code
     * clears it, resumes skip the reload until onActivityResult sets it again.
     */
    public boolean needsRefresh = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_ship);

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();
        orders = new ArrayList();

        ImageView backView = findViewById(R.id.iv_back);
        if (backView != null) {
            backView.setOnClickListener(new WaitShipClickListener(this, 0));
        }

        titleTv = findViewById(R.id.tv_empty);
        title = titleTv.getText() == null ? "" : titleTv.getText().toString();

        contentView = findViewById(R.id.state_layout);
        loadingView = findViewById(R.id.loading_view);
        AppUtils.styleProgressView(loadingView);
        emptyView = findViewById(R.id.message_layout);
        errorView = findViewById(R.id.error_view);
        errorView.setOnClickListener(new WaitShipClickListener(this, 1));

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderListAdapter(orders);
        // Each adapter setting is followed by notifyDataSetChanged so bound rows redraw with it.
        adapter.confirmLabel = "确认收货";
        adapter.notifyDataSetChanged();
        adapter.isMerchant = true;
        adapter.notifyDataSetChanged();
        adapter.shipListener = new WaitShipCallback(this);
        adapter.remindListener = new WaitShipCallback(this);
        adapter.orderListener = new WaitShipCallback(this);
        adapter.refundListener = new WaitShipCallback(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (needsRefresh) {
            loadOrders();
        }
    }

    public final void loadOrders() {
        String itsid = App.getInstance().getItsid();
        if (itsid == null || itsid.isEmpty()) {
            // With no session id it shows the prompt through showMessage, runs UiTaskRunnable2
            // type 11 on the UI thread and sends no request.
            showMessage("请先登录");
            runOnUiThread(new UiTaskRunnable2(this, 11));
            return;
        }

        // The spinner shows only on a first load with no orders. Later loads refresh behind the
        // list.
        if (!loadedOnce && orders.isEmpty()) {
            showState(1);
        }

        String url = AppLogger.buildUrl(new StringBuilder(), AppConstants.weChatUrl,
                "itjid=0107&itcid=11628&itsid=", itsid);
        // 日志中不输出会话标识
        Log.d("WaitShipActivity", "请求待发货订单URL: " + url.replace(itsid, "***"));

        Request request = new Request.Builder().url(url).get().build();
        // The response arrives on an OkHttp worker thread, so the handler must move to the UI
        // thread before changing orders or views.
        httpClient.newCall(request).enqueue(new DeviceEventDispatcher(this, 23));
    }

    // 状态：0 列表，1 加载中，2 出错，3 空
    public final void showState(int state) {
        // For example, state 2 shows state_layout, message_layout and error_view and hides the
        // spinner and list. State 0 shows only the list.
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

    /**
     * Posts DispatchRunnable3 type 27 with msg to the UI thread, so it can be called from any
     * thread.
     */
    public final void showMessage(final String msg) {
        runOnUiThread(new DispatchRunnable3(this, 27, msg));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The test is an OR. Any RESULT_OK, whatever the request code, or any result for request
        // 202, even a cancelled one, marks the list for reload. That reload happens in the
        // onResume that follows.
        if (resultCode == RESULT_OK || requestCode == 202) {
            needsRefresh = true;
        }
    }
}
