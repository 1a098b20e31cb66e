/*
 * Handles the HTTP replies for the order detail screen, and kind picks the request: 0 is order
 * detail, 1 is shipping info, 2 is refund status, 3 is cancel order, and any other value is
 * payment creation. Both callbacks run off the UI thread, so results reach the activity only
 * through runOnUiThread with small runnables that carry the parsed values. The one exception is a
 * successful payment reply, which starts a plain Thread. The only activity state read is orderId,
 * which is used to pick the matching order and to build the refund cache key.
 */
package com.pelverex.ai;

import android.text.TextUtils;
import android.util.Log;

import com.pelverex.ai.model.Order;
import com.pelverex.ai.util.AppUtils;

import common.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderResponseCallback implements Callback {
    // Selects which order request this callback handles
    public final int kind;
    public final OrderDetailActivity activity;

    public OrderResponseCallback(OrderDetailActivity orderDetailActivity, int i) {
        this.kind = i;
        this.activity = orderDetailActivity;
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException iOException) {
        // Only order detail (0) and refund status (2) write a log here before posting their error
        // runnables. Cancel posts ToastTask kind 1, and payment hands the exception itself to
        // ActivityTask kind 8.
        int i = this.kind;
        OrderDetailActivity activity = this.activity;
        switch (i) {
            case 0:
                Log.e("OrderDetail", "订单详情网络异常: " + iOException.getMessage());
                activity.runOnUiThread(new OrderLoadErrorRunnable(this, 2));
                return;
            case 1:
                com.baidu.mapapi.map.f_2.s(iOException, new StringBuilder("收货信息网络异常: "), "OrderDetail");
                return;
            case 2:
                Log.e("OrderDetail", "退款状态网络异常: " + iOException.getMessage());
                activity.runOnUiThread(new DispatchRunnable2(this, 22));
                return;
            case 3:
                activity.runOnUiThread(new ToastTask(this, 1));
                return;
            default:
                activity.runOnUiThread(new ActivityTask(this, 8, iOException));
                return;
        }
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once with string(), so each branch copies it into a local
        // first and works only on that copy.
        String string;
        int i = this.kind;
        OrderDetailActivity activity = this.activity;
        switch (i) {
            case 0:
                // A missing body is treated as empty text, not null, so the later parsing never
                // receives null.
                String string2 = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    Log.d("OrderDetail", "订单详情返回: " + string2);
                    ArrayList orderList = Order.parseOrderList(string2);
                    Iterator it = orderList.iterator();
                    Order order;
                    // Searches for the order whose id equals the activity's orderId. When the
                    // iterator runs out, order is reset to null, because otherwise it would still
                    // hold the last element. For example, with ids [A, B] and orderId B the loop
                    // stops on B, but with orderId C it ends with null.
                    while (true) {
                        if (!it.hasNext()) {
                            order = null;
                            break;
                        } else {
                            order = (Order) it.next();
                            // orderId is the receiver of equals, so it must be non-null here,
                            // while order ids may be null.
                            if (activity.orderId.equals(order.getId())) {
                                break;
                            }
                        }
                    }
                    // If no id matches, the first parsed order is used, so a reply with one order
                    // is shown even when its id differs. Only an empty list reaches error kind 1.
                    if (order == null && !orderList.isEmpty()) {
                        order = (Order) orderList.get(0);
                    }
                    if (order == null) {
                        activity.runOnUiThread(new OrderLoadErrorRunnable(this, 1));
                        return;
                    } else {
                        activity.runOnUiThread(new ActivityTask(this, 6, order));
                        return;
                    }
                }
                // A non-2xx status skips parsing and posts error kind 0, so it is kept apart from
                // the empty-list case.
                Log.e("OrderDetail", "订单详情 HTTP " + response.code());
                activity.runOnUiThread(new OrderLoadErrorRunnable(this, 0));
                return;
            case 1:
                if (response.body() != null) {
                    string = response.body().string();
                } else {
                    string = "";
                }
                AppLogger.log("收货信息返回: ", string, "OrderDetail");
                try {
                    // Only the first element of the value array is read. A missing or empty array
                    // leaves the screen unchanged, and malformed JSON falls into the catch below.
                    JSONArray jSONArrayOptJSONArray = new JSONObject(AppUtils.sanitizeJsonNulls(string)).optJSONArray("value");
                    JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray != null ? jSONArrayOptJSONArray.optJSONObject(0) : null;
                    if (jSONObjectOptJSONObject != null) {
                        String strOptString = jSONObjectOptJSONObject.optString("receiver", "");
                        String strOptString2 = jSONObjectOptJSONObject.optString("phone", "");
                        String strOptString3 = jSONObjectOptJSONObject.optString("address", "");
                        String strOptString4 = jSONObjectOptJSONObject.optString("expressNo", "");
                        String strOptString5 = jSONObjectOptJSONObject.optString("expressCorp", "");
                        // The UI is updated only when at least one of receiver, phone, address or
                        // express number is non-empty. An express company alone does not count,
                        // and an all-empty record posts nothing.
                        if (!TextUtils.isEmpty(strOptString) || !TextUtils.isEmpty(strOptString2) || !TextUtils.isEmpty(strOptString3) || !TextUtils.isEmpty(strOptString4)) {
                            activity.runOnUiThread(new UiTaskRunnable(this, strOptString, strOptString2, strOptString3, strOptString4, strOptString5, 1));
                        }
                    }
                    return;
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("收货信息解析失败: "), "OrderDetail");
                    return;
                }
            case 2:
                String string3 = response.body() != null ? response.body().string() : "";
                // Values parsed before a failure are kept
                String jsonString = "";
                String jsonString2 = "";
                String str = "";
                boolean z;
                try {
                    JSONObject jSONObject = new JSONObject(AppUtils.sanitizeJsonNulls(string3));
                    jsonString = AppUtils.optStringOrEmpty(jSONObject, "refund_no");
                    jsonString2 = AppUtils.optStringOrEmpty(jSONObject, "refund_status");
                    str = AppUtils.optStringOrEmpty(jSONObject, "refund_type");
                    // A refund counts only when refund_no and refund_status are both present and
                    // the status is not 0. For example, R1 with status 0 gives false, and R1 with
                    // status 2 gives true.
                    z = (TextUtils.isEmpty(jsonString) || TextUtils.isEmpty(jsonString2) || "0".equals(jsonString2)) ? false : true;
                } catch (Exception e2) {
                    Log.e("OrderDetail", "退款状态解析失败: " + e2.getMessage());
                    // If the body cannot be parsed, the decision falls back to the activity's own
                    // record check instead of the server reply.
                    z = OrderDetailActivity.hasRefundRecord(activity);
                }
                // When there is no refund, this order's refund_ entry is removed from the
                // refund_cache preferences, so the cache keeps no refund for it.
                if (!z) {
                    activity.getSharedPreferences("refund_cache", 0).edit().remove("refund_" + activity.orderId).apply();
                }
                // This is posted on every path, parsed or not, and the strings stay empty for
                // fields that were never read.
                activity.runOnUiThread(new WifiConnectThread(this, z, jsonString, jsonString2, str));
                return;
            case 3:
                String string4 = response.body() != null ? response.body().string() : "";
                Log.d("OrderDetail", "取消订单返回: " + string4);
                // The message starts as the fixed success text and is replaced by desc, or by msg
                // when desc is absent. An empty value or a body that is not JSON keeps the
                // default.
                if (response.isSuccessful()) {
                    String str2 = "订单已取消";
                    try {
                        JSONObject jSONObject2 = new JSONObject(string4);
                        String strOptString6 = jSONObject2.optString("desc", jSONObject2.optString("msg", ""));
                        if (!TextUtils.isEmpty(strOptString6)) {
                            str2 = strOptString6;
                        }
                    } catch (Exception unused) {
                    }
                    activity.runOnUiThread(new ActivityTask(this, 7, str2));
                } else {
                    // A non-2xx cancel reply ignores the body text and posts ToastTask kind 0.
                    activity.runOnUiThread(new ToastTask(this, 0));
                }
                return;
            default:
                String string5 = response.body() != null ? response.body().string() : "";
                try {
                    JSONObject jSONObject3 = new JSONObject(string5);
                    // A missing or false success flag shows the server's message field, or the
                    // fixed failure text when that field is absent.
                    if (!jSONObject3.optBoolean("success", false)) {
                        activity.runOnUiThread(new PaymentResultTask(this, jSONObject3.optString("message", "支付创建失败"), 0));
                        return;
                    }
                    String str3 = jSONObject3.optString("data", "");
                    // Success with an empty data field is reported with ToastRunnable kind 0.
                    if (TextUtils.isEmpty(str3)) {
                        activity.runOnUiThread(new ToastRunnable(this, 0));
                        return;
                    } else {
                        // Non-empty data goes to PaymentResultTask kind 1 on a new background
                        // thread, not on the UI thread.
                        new Thread(new PaymentResultTask(this, str3, 1)).start();
                        return;
                    }
                } catch (Exception e3) {
                    // Any JSON error in the payment reply, including a body that is not JSON,
                    // posts ToastRunnable kind 1.
                    activity.runOnUiThread(new ToastRunnable(this, 1));
                    return;
                }
        }
    }
}
