/*
 * Loads and shows one order, identified by the "order_id" intent extra. After binding its views it
 * sends HTTP GETs through one shared OkHttpClient; each response goes to an OrderResponseCallback
 * whose kind (0, 1 or 2) tells which request it answers. Its fields are public, and its static
 * helpers take the activity as a parameter, so helper objects holding the activity can read and
 * change its state. `loaded` decides whether a refetch shows the spinner. `detailRequested` makes
 * the kind-2 request run once. `onResume` and `onActivityResult` trigger the follow-up loads.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.OrderItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;


import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OrderDetailActivity extends AppCompatActivity {
    public static final int NO_VALUE = 0;

    /**
     * One client serves every request from this screen, with 10-second connect and read timeouts.
     */
    public final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    public String orderId;
    /**
     * Stays false until the first load finishes; while false, fetchOrder swaps the content for the
     * loading spinner, and onResume skips the tracking request.
     */
    public boolean loaded;
    /**
     * One-shot guard for fetchTrackingInfo: once true, later calls return at once.
     */
    public boolean detailRequested;
    public boolean refunding;
    public View listView;
    public View statusPanel;
    public View loadingView;
    public View errorView;
    public TextView errorText;
    public View stepOneView;
    public View stepTwoView;
    public View stepThreeView;
    public View stepFourView;
    public View statusBar;
    public TextView orderNoText;
    public TextView orderTimeText;
    public TextView payTimeText;
    public TextView payMethodText;
    public TextView productNameText;
    public TextView productPriceText;
    public TextView productCountText;
    public TextView productTotalText;
    public LinearLayout itemsLayout;
    public LinearLayout actionLayout;
    public TextView contactButton;
    public TextView supportButton;
    public TextView refundButton;
    /**
     * Null until a detail response arrives; the refund helpers and onResume all check it first.
     */
    public Order order;

    /**
     * Does nothing without an order. The refunding flag is always recorded, but the button only
     * changes when the status is refundable, and this method never hides it.
     */
    public static void updateRefundButton(OrderDetailActivity activity, boolean refunding) {
        if (activity.order == null) {
            return;
        }
        activity.refunding = refunding;
        if (isRefundableStatus(activity.order.getOrderStatus())) {
            activity.refundButton.setVisibility(View.VISIBLE);
            activity.refundButton.setEnabled(true);
            // Label switches between refund progress (refund already in progress) and apply for
            // return.
            activity.refundButton.setText(refunding ? "退款进度" : "申请退货");
        }
    }

    /**
     * A refund counts if the loaded order reports one, or if the "refund_cache" prefs hold a key
     * for this order, e.g. "refund_A1" for orderId "A1"; the prefs check works even before the
     * order loads.
     */
    public static boolean hasRefundRecord(OrderDetailActivity activity) {
        return (activity.order != null && activity.order.hasRefund()) || activity.getSharedPreferences("refund_cache", MODE_PRIVATE).contains("refund_" + activity.orderId);
    }

    public static boolean isRefundableStatus(String status) {
        // Exactly four status strings allow a refund; any other value, including null, returns
        // false.
        return "4".equals(status) || "9".equals(status) || "10".equals(status) || "99".equals(status);
    }

    public static String urlEncode(String value) {
        // A null value becomes an empty query parameter, so the URL never contains "null".
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // If encoding fails, the raw value is used as a fallback.
            return value;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        orderId = getIntent().getStringExtra("order_id");
        // Without an order id the screen finishes before any view is bound, so fetchOrder never
        // runs against null views.
        if (TextUtils.isEmpty(orderId)) {
            Toast.makeText(this, "订单号为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ImageView backButton = findViewById(R.id.back_btn);
        if (backButton != null) {
            // The integer passed to OrderDetailClickListener selects which action a click runs;
            // codes 0 to 4 are used below.
            backButton.setOnClickListener(new OrderDetailClickListener(this, 0));
        }
        listView = findViewById(R.id.order_scroll);
        statusPanel = findViewById(R.id.status_panel);
        loadingView = findViewById(R.id.logisticsProgress);
        errorView = findViewById(R.id.logisticsError);
        errorText = findViewById(R.id.errorLog);
        AppUtils.styleProgressView(loadingView);
        findViewById(R.id.retryBtn).setOnClickListener(new OrderDetailClickListener(this, 1));
        stepOneView = findViewById(R.id.logistics_step_1);
        stepTwoView = findViewById(R.id.logistics_step_2);
        stepThreeView = findViewById(R.id.logistics_step_3);
        stepFourView = findViewById(R.id.logistics_step_4);
        statusBar = findViewById(R.id.order_status_bar);
        orderNoText = findViewById(R.id.order_no_tv);
        orderTimeText = findViewById(R.id.order_time_tv);
        payTimeText = findViewById(R.id.pay_time_tv);
        payMethodText = findViewById(R.id.pay_method_tv);
        productNameText = findViewById(R.id.product_name);
        productPriceText = findViewById(R.id.product_price);
        productCountText = findViewById(R.id.product_count);
        productTotalText = findViewById(R.id.product_total);
        itemsLayout = findViewById(R.id.order_items_layout);
        actionLayout = findViewById(R.id.action_buttons_layout);
        contactButton = findViewById(R.id.contact_online_btn);
        supportButton = findViewById(R.id.customer_support_btn);
        refundButton = findViewById(R.id.apply_refund_btn);
        contactButton.setOnClickListener(new OrderDetailClickListener(this, 2));
        supportButton.setOnClickListener(new OrderDetailClickListener(this, 3));
        refundButton.setOnClickListener(new OrderDetailClickListener(this, 4));
        // Starts loading only after every view fetchOrder and showError use has been bound.
        fetchOrder();
    }

    /**
     * Uses the order's total amount when it parses to a positive number. Otherwise it sums price
     * times count over the items. Example: total "  " fails to parse, so items priced "12.5" x "2"
     * and "3" with an unparsable count give 25 + 3 = 28.
     */
    public final double calculateTotal() {
        double total = 0.0;
        try {
            // A null amount throws from trim, which is caught, so a missing total falls back to
            // the item sum just like a malformed one.
            total = Double.parseDouble(order.getTotalAmt().trim());
        } catch (Exception ignored) {
        }
        if (total > 0) {
            return total;
        }
        // No usable total amount: sum price * count over the items
        double sum = 0.0;
        // The order and its child list must be non-null here; only the string parses are guarded.
        List<OrderItem> children = order.getChildren();
        for (OrderItem child : children) {
            double price = 0.0;
            try {
                price = Double.parseDouble(child.getPrice().trim());
            } catch (Exception ignored) {
            }
            // An item whose count is missing or malformed counts once, not zero.
            int count = 1;
            try {
                count = Integer.parseInt(child.getNum().trim());
            } catch (Exception ignored) {
            }
            sum += price * count;
        }
        return sum;
    }

    /**
     * Works out the user identity, then fires one or two asynchronous requests whose responses may
     * arrive in either order.
     */
    public final void fetchOrder() {
        String token = App.getInstance().getItsid();
        // The stored user id is preferred, with the stored phone number as a fallback.
        String userId = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE).getString(AppConstants.userIdKey, "");
        if (TextUtils.isEmpty(userId)) {
            userId = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE).getString(AppConstants.userPhoneKey, "");
        }
        // Only fails when both the user id and the session token are empty; either one alone is
        // enough to request.
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(token)) {
            showError("请先登录后查看订单");
            return;
        }
        // On the first load the content is replaced by a spinner; a refetch after loading keeps
        // the current content visible while new data arrives.
        if (!loaded) {
            statusPanel.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
        }
        String url = AppConstants.weChatUrl + "itjid=11650&itcid=11652&userid=" + urlEncode(userId) + "&orderid=" + urlEncode(orderId);
        Log.d("OrderDetail", "订单详情: " + url);
        Request request = new Request.Builder().url(url).get().build();
        // The detail request always runs and answers to callback kind 0.
        client.newCall(request).enqueue(new OrderResponseCallback(this, 0));
        // The second request goes by the session token rather than the user id, so it is skipped
        // when there is no token; it answers to kind 1.
        if (!TextUtils.isEmpty(token)) {
            String trackingUrl = strings.StringUtil.builderOf(AppConstants.weChatUrl, "itjid=11666&itcid=11666&itsid=").append(urlEncode(token)).append("&orderNo=").append(urlEncode(orderId)).toString();
            Log.d("OrderDetail", "收货信息: orderNo=" + orderId);
            Request trackingRequest = new Request.Builder().url(trackingUrl).get().build();
            client.newCall(trackingRequest).enqueue(new OrderResponseCallback(this, 1));
        }
    }

    public final void fetchTrackingInfo() {
        // Sets the guard before sending, so a second call made while the first is still in flight
        // is also blocked.
        if (detailRequested || TextUtils.isEmpty(orderId)) {
            return;
        }
        detailRequested = true;
        String url = AppConstants.weChatUrl + "itjid=11642&itcid=11642&order_no=" + urlEncode(orderId);
        Request request = new Request.Builder().url(url).get().build();
        // Answers to callback kind 2.
        client.newCall(request).enqueue(new OrderResponseCallback(this, 2));
    }

    /**
     * Leaves only the status panel with its error message and retry button, hiding the spinner,
     * the order content and the action buttons.
     */
    public final void showError(String message) {
        statusPanel.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(message);
        listView.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The first resume comes before any data, so the tracking request only starts on a later
        // resume once the order has loaded.
        if (loaded && order != null) {
            fetchTrackingInfo();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request codes 301 or 302 matters: RESULT_OK is passed back
        // to whoever opened this screen, and the order is reloaded.
        if ((requestCode == 301 || requestCode == 302) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            fetchOrder();
        }
    }
}
