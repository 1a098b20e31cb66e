/*
 * Shows the refund status for one order number taken from the Intent. It loads the details over
 * HTTP and can send return shipment data. onCreate binds the views, builds an OkHttpClient with 10
 * second timeouts, then calls loadDetail if an order number is present. loadDetail switches the
 * status area into loading mode and enqueues an asynchronous GET whose result goes to an MultiCallbackHolder
 * callback. updateStatusView decides which of progress, error and bottom views are visible.
 * submitReturnExpress posts a JSON body through AppUtils.startTask with a MultiCallback.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dispatch2.MultiCallback;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.util.concurrent.TimeUnit;

import sytafen.retrofit2.MultiCallbackHolder;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class RefundDetailActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX = 0;
    public String orderNo;
    /**
     * Sent as refund_no by submitReturnExpress; it has to hold the refund number before that call.
     */
    public String refundNo;
    /** The refund_status of the last detail reply. */
    public String refundStatus;
    public String pendingLabel;
    public TextView titleView;
    public LinearLayout logisticsContainer;
    public TextView bottomView;
    public View emptyView;
    public TextView expressNoView;
    public TextView applyTimeView;
    public TextView applyReasonView;
    public TextView applyAmountView;
    public TextView applyBillsView;
    // 退货收件人、电话、地址与退款状态
    public TextView fieldView1, fieldView2, fieldView3, fieldView4;
    public OkHttpClient httpClient;

    // 提交退货快递信息
    public static void submitReturnExpress(RefundDetailActivity activity, String expressNo, String expressCode,
            String expressName, String logisticsJson, TextView view) {
        String itsid = App.getInstance().getItsid();
        String url = AppConstants.phoneGoUrl + "mbid=11674&itsid=" + itsid;
        JSONObject json = new JSONObject();
        try {
            json.put("refund_no", activity.refundNo);
            json.put("return_express_no", expressNo);
            json.put("return_express_code", expressCode);
            json.put("return_express_name", expressName);
            json.put("logistics_json", logisticsJson);
        } catch (Exception e) {
            return;
        }
        // The JSON is sent as a string body. The callback receives the activity and the view to
        // act on.
        AppUtils.startTask(url, json.toString(), new MultiCallback(activity, false, view, 28));
    }

    /**
     * Density multiply with truncation. For example, 10 dp at density 2.75 is 27.5, which gives 27
     * px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public final void loadDetail() {
        // The loading state is set before the request so the progress view is showing while the
        // call is pending.
        updateStatusView(null, true);
        String url = AppConstants.weChatUrl + "itjid=11642&itcid=11642&order_no=" + orderNo;
        android.util.Log.d("RefundDetail", "请求: " + url);
        Request request = new Request.Builder().url(url).get().build();
        // enqueue returns at once and OkHttp runs the call on its own threads. The result goes to
        // the MultiCallbackHolder callback along with the activity and URL.
        httpClient.newCall(request).enqueue(new MultiCallbackHolder(this, false, url, 26));
    }

    public final void updateStatusView(String errorMsg, boolean loading) {
        View statusView = findViewById(R.id.tv_refund_status);
        if (statusView == null) return;
        // Loading takes priority over an error. (null, true) shows the status and progress and
        // hides the error and bottom views. ("msg", false) shows the status and error text. (null,
        // false) hides the status area.
        boolean showError = !loading && (errorMsg != null && !TextUtils.isEmpty(errorMsg));
        if (loading || showError) statusView.setVisibility(View.VISIBLE);
        else statusView.setVisibility(View.GONE);
        View progressBar = findViewById(R.id.progress_loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        View errorView = findViewById(R.id.tv_loading);
        errorView.setVisibility(showError ? View.VISIBLE : View.GONE);
        if (showError) ((TextView) findViewById(R.id.tv_refund_error)).setText(errorMsg);
        // The bottom view is only hidden here, never shown again by this method.
        if (bottomView != null && loading) bottomView.setVisibility(View.GONE);
    }

    @Override public final void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_detail);

        View backArrow = findViewById(R.id.img_logistics_back);
        if (backArrow != null) backArrow.setOnClickListener(v -> finish());

        titleView = findViewById(R.id.tv_refund_title);
        logisticsContainer = findViewById(R.id.refund_progress_container);
        bottomView = findViewById(R.id.tv_refund_bottom);
        emptyView = findViewById(R.id.refund_empty_layout);
        expressNoView = findViewById(R.id.tv_express_no);
        applyTimeView = findViewById(R.id.tv_apply_time);
        applyReasonView = findViewById(R.id.tv_apply_reason);
        applyAmountView = findViewById(R.id.tv_apply_amount);
        applyBillsView = findViewById(R.id.tv_apply_bills);
        fieldView1 = findViewById(R.id.tv_return_name);
        fieldView2 = findViewById(R.id.tv_return_phone);
        fieldView3 = findViewById(R.id.tv_return_address);
        fieldView4 = findViewById(R.id.tv_refund_status);

        findViewById(R.id.btn_view_progress).setOnClickListener(new RefundClickListener2(this, 1));

        // One client per activity, reused by every loadDetail call. Connect and read each give up
        // after 10 seconds.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // Without order_no the header text is left unset and no request is made.
        orderNo = getIntent().getStringExtra("order_no");
        TextView orderNoView = findViewById(R.id.tv_product_price);
        if (orderNo != null && orderNoView != null) {
            orderNoView.setText("订单号：" + orderNo);
        }

        findViewById(R.id.btn_view_refund).setOnClickListener(new RefundClickListener2(this, 2));

        TextView loadingTextView = findViewById(R.id.progress_loading).findViewById(R.id.refund_loading_text);
        loadingTextView.setTextColor(-1728053248);

        // Must stay after the client is built, because loadDetail uses httpClient immediately.
        if (orderNo != null) {
            loadDetail();
        }
    }
}
