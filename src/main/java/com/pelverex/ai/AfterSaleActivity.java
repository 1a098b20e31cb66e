/*
 * Shows the user's after-sale orders and reloads them from the server with an OkHttp request on
 * every resume. onCreate wires an OrderListAdapter over the activity's orders list and registers
 * the selection and order listeners. loadOrders switches the screen to its loading view and hands
 * the response to a DeviceEventDispatcher callback. Without a session id it shows the empty state
 * instead of sending a request.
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

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.adapter.OrderListAdapter;
import common.AppLogger;

/**
 * AfterSaleActivity — 售后订单列表页面
 */
public class AfterSaleActivity extends AppCompatActivity {
    public static final int DEFAULT_COUNT = 0;
    public static final int DEFAULT_FLAG = 0;

    /**
     * Built once in onCreate with 10-second connect and read timeouts and reused by every
     * loadOrders call.
     */
    public OkHttpClient httpClient;
    public RecyclerView orderList;
    public View loadingView;
    public View retryView;
    public TextView emptyText;
    public OrderListAdapter orderAdapter;

    /**
     * Final list given to the adapter at construction, so its contents are changed in place and
     * the list is never replaced.
     */
    public final ArrayList orders = new ArrayList();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_sale);

        // 初始化 HTTP 客户端
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // 返回按钮
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new AfterSaleClickListener(this, 0));
        }

        emptyText = (TextView) findViewById(R.id.empty_text);
        loadingView = findViewById(R.id.loading_view);
        AppUtils.styleProgressView(loadingView);
        retryView = findViewById(R.id.retry_view);

        // 点击重试
        View btnRetry = findViewById(R.id.btn_retry);
        if (btnRetry != null) {
            btnRetry.setOnClickListener(new AfterSaleClickListener(this, 1));
        }

        orderList = (RecyclerView) findViewById(R.id.order_list);
        orderList.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is set up as non-merchant with selection enabled. Selection and order
        // callbacks both go to AfterSaleOrderSelectListener, as two separate instances.
        OrderListAdapter merchantOrderListAdapter = new OrderListAdapter(orders);
        orderAdapter = merchantOrderListAdapter;
        merchantOrderListAdapter.isMerchant = false;
        merchantOrderListAdapter.notifyDataSetChanged();
        orderAdapter.isAfterSale = true;
        orderAdapter.afterSaleListener = new AfterSaleOrderSelectListener(this);
        orderAdapter.notifyDataSetChanged();
        orderAdapter.orderListener = new AfterSaleOrderSelectListener(this);
        orderList.setAdapter(orderAdapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the page, so orders are always fetched again rather than kept
        // from the last visit.
        loadOrders();
    }

    public final void loadOrders() {
        String itsid = App.getInstance().getItsid();
        // A null or empty session id shows the empty text and sends no request.
        if (itsid == null || itsid.isEmpty()) {
            showEmptyState();
            return;
        }

        // 显示加载中
        orderList.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        if (retryView != null) retryView.setVisibility(View.GONE);
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);

        // 加载售后订单
        String url = AppLogger.buildUrl(new StringBuilder(), AppConstants.weChatUrl, "itjid=0107&itcid=11628&itsid=", itsid);

        Log.d("AfterSale", "请求订单URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue returns at once and runs the call off the main thread. The response or failure
        // goes to a DeviceEventDispatcher built with this activity and 5, which OkHttp invokes on
        // a background thread.
        httpClient.newCall(request).enqueue(new DeviceEventDispatcher(this, 5));
    }

    /**
     * 显示空状态
     */
    public final void showEmptyState() {
        // Also used when there is no session; the loading and retry views are hidden only if
        // present.
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        if (retryView != null) retryView.setVisibility(View.GONE);
        orderList.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }
}
