/*
 * Receives the OkHttp result of each checkout network step and hands the outcome to the activity's
 * UI thread. The mode set at construction picks the step: 1 creates the order, 2 settles it, 3
 * reads the order list, 4 places the Alipay pre-order, and 0 reads a status field. Any other mode
 * takes the default branch. Both callbacks run off the main thread, so each outcome goes to a
 * Runnable through runOnUiThread, together with a code that says which follow-up to run. The steps
 * share state only through the activity's orderNo and wxPayStarted fields.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.Order;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/* 结算流程各步骤的网络请求回调 */
public final class CheckoutCallback implements Callback {
    public final int mode;
    public final CheckoutActivity activity;

    public CheckoutCallback(CheckoutActivity checkoutActivity, int i) {
        this.mode = i;
        this.activity = checkoutActivity;
    }

    private void ignoreFailure(Call call, IOException iOException) {
    }

    @Override
    public final void onFailure(Call call, IOException iOException) {
        // Mode 0 drops network errors silently. Every other mode logs the error and posts its
        // step's Runnable with a failure code.
        switch (this.mode) {
            case 0:
                return;
            case 1:
                Log.e("Checkout", "【结算1/5】创建订单失败 | error=" + iOException.getMessage());
                this.activity.runOnUiThread(new CheckoutRunnable(this, 1));
                return;
            case 2:
                Log.e("Checkout", "【结算3/5】结算失败 | error=" + iOException.getMessage());
                this.activity.runOnUiThread(new ItemButtonListener(this, 1));
                return;
            case 3:
                Log.e("Checkout", "【结算4/5】查询订单列表失败 | error=" + iOException.getMessage());
                this.activity.runOnUiThread(new CheckoutPayRunnable(this, 2));
                return;
            case 4:
                Log.e("Checkout", "【结算5/5】支付宝预下单网络失败 | error=" + iOException.getMessage());
                this.activity.runOnUiThread(new DispatchRunnable2(this, 4));
                return;
            default:
                this.activity.runOnUiThread(new DispatchRunnable2(this, 5));
                return;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        switch (this.mode) {
            case 0:
                // An OkHttp body can be read only once, so its text is captured here. A null body
                // becomes an empty string, which JSONObject rejects, and the catch below drops it.
                String body = response.body() != null ? response.body().string() : "";
                try {
                    String status = new JSONObject(body).optString("status", "-1");
                    this.activity.runOnUiThread(new TaskRunnable2(this, 17, status));
                } catch (JSONException e) {
                    // 返回内容不是 JSON 时忽略
                }
                return;
            case 1:
                CheckoutActivity checkoutActivity = this.activity;
                String string = response.body() != null ? response.body().string() : "";
                com.pelverex.ai.LogHelper.logJoined("【结算1/5】创建订单返回: ", string, "Checkout");
                try {
                    // Parse exceptions are caught, and a null or empty result leaves orderNo as it
                    // was. Either way, CheckoutRunnable code 0 below always runs.
                    String string2 = CheckoutActivity.parseOrderNo(checkoutActivity, string);
                    if (string2 == null || string2.isEmpty()) {
                        Log.w("Checkout", "【结算1/5】未提取到订单号，使用ZYAI编号");
                    } else {
                        checkoutActivity.orderNo = string2;
                        Log.d("Checkout", "【结算1/5】提取到服务器订单号: " + checkoutActivity.orderNo);
                    }
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("【结算1/5】解析订单号异常: "), "Checkout");
                }
                checkoutActivity.runOnUiThread(new CheckoutRunnable(this, 0));
                return;
            case 2:
                Log.d("Checkout", "【结算3/5】结算成功，查询服务器订单号...");
                response.close();
                // The body is not read. Reaching onResponse is enough to move on to looking up the
                // server order number.
                this.activity.runOnUiThread(new ItemButtonListener(this, 0));
                return;
            case 3:
                String string3 = response.body() != null ? response.body().string() : "";
                Log.d("Checkout", "【结算4/5】订单列表返回: " + string3);
                // Takes the first order whose status is "1" and stops there. If no order matches,
                // orderNo keeps the value it already had.
                Iterator it = Order.parseOrderList(string3).iterator();
                while (it.hasNext()) {
                    Order order = (Order) it.next();
                    Log.d("Checkout", "【结算4/5】检查订单: id=" + order.getId() + ", status=" + order.getOrderStatus());
                    if ("1".equals(order.getOrderStatus())) {
                        this.activity.orderNo = order.getId();
                        break;
                    }
                }
                com.pelverex.ai.LogHelper.logAppended(new StringBuilder("【结算4/5】最终订单号: "), this.activity.orderNo, "Checkout");
                // orderNo must be non-null at this point. If it still has the ZYAI prefix, no
                // server number replaced the local one, so code 0 cancels payment; otherwise code
                // 1 goes ahead. Here wxPayStarted only changes the log text.
                if (this.activity.orderNo.startsWith("ZYAI")) {
                    Log.w("Checkout", "【结算4/5】未获取到服务器订单号，取消支付");
                    this.activity.runOnUiThread(new CheckoutPayRunnable(this, 0));
                    return;
                }
                Log.d("Checkout", "【结算4/5】获取订单号成功 → " + (this.activity.wxPayStarted ? "微信支付" : "支付宝支付"));
                this.activity.runOnUiThread(new CheckoutPayRunnable(this, 1));
                return;
            case 4:
                // Modes 4 and default pass the raw body text, or an empty string for a null body,
                // to TaskRunnable2 with codes 18 and 19.
                this.activity.runOnUiThread(new TaskRunnable2(this, 18, response.body() != null ? response.body().string() : ""));
                return;
            default:
                this.activity.runOnUiThread(new TaskRunnable2(this, 19, response.body() != null ? response.body().string() : ""));
                return;
        }
    }
}
