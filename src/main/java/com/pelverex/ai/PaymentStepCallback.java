/*
 * Receives the OkHttp result of each step of the product-detail payment flow and passes the
 * outcome to the UI thread. Each instance serves one step, chosen by action: creating the order
 * (2), adding the item (3), settlement (any other value), fetching the order list (0) and the
 * payment pre-order (1). The logs number these steps 1/5 to 5/5. OkHttp callbacks run off the main
 * thread, so every branch only logs, reads the body and posts a task through runOnUiThread. The
 * activity's orderNo is the shared state: step 1 may replace it with the server's number, and step
 * 4 checks it.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.TextView;

import com.pelverex.ai.model.Order;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 商品详情页支付流程各步骤的网络回调，由 action 区分当前步骤。
 */
public final class PaymentStepCallback implements Callback {

    /**
     * Selects the step. The same value decides both the failure branch and the success branch.
     */
    public final int action;
    public final TextView statusView;
    public final ProductDetailActivity activity;
    /**
     * Payment amount, passed unchanged to the price and result tasks.
     */
    public final double amount;

    public PaymentStepCallback(ProductDetailActivity activity, TextView statusView, double amount, int action) {
        this.action = action;
        this.activity = activity;
        this.statusView = statusView;
        this.amount = amount;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // The default label sits between cases but only takes values other than 0–3. Every branch
        // ends in break, so no case falls through.
        switch (action) {
            case 1:
                Log.e("ProductDetail", "【支付5/5】支付宝预下单网络失败 | error=" + e.getMessage());
                activity.runOnUiThread(new ActivityTask(this, 12, statusView));
                break;
            case 0:
                Log.e("ProductDetail", "【支付4/5】获取订单失败 | error=" + e.getMessage());
                activity.runOnUiThread(new OrderErrorTask(this, statusView, 1));
                break;
            default:
                StringBuilder sb = new StringBuilder("【支付3/5】结算失败 | error=");
                sb.append(e.getMessage());
                Log.e("ProductDetail", sb.toString());
                activity.runOnUiThread(new ProductPriceETask(this, statusView, amount, 1));
                break;
            case 3:
                StringBuilder sb2 = new StringBuilder("【支付2/5】添加商品失败 | error=");
                sb2.append(e.getMessage());
                Log.e("ProductDetail", sb2.toString());
                activity.runOnUiThread(new ProductPriceFTask(this, statusView, amount, 1));
                break;
            case 2:
                ProductDetailActivity productDetailActivity = activity;
                // Logs the orderNo the activity holds at this point, since creating the order
                // produced no server number.
                Log.e("ProductDetail", "【支付1/5】创建订单失败 | orderNo=" + productDetailActivity.currentOrderNo + " | error=" + e.getMessage());
                productDetailActivity.runOnUiThread(new ActivityTask(this, 14, statusView));
                break;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        String str;
        ProductDetailActivity productDetailActivity = activity;
        if (!response.isSuccessful()) {
            response.close();
            onFailure(call, new IOException("HTTP " + response.code()));
            return;
        }
        switch (action) {
            case 1:
                // The body is read here on the network thread. A missing body becomes an empty
                // string, which the result task receives as is.
                if (response.body() != null) {
                    str = response.body().string();
                } else {
                    str = "";
                }
                productDetailActivity.runOnUiThread(new PaymentResultTask2(this, str, amount, statusView, 0));
                break;
            case 0:
                // 取第一个状态为 "1" 的订单号
                for (Order order : Order.parseOrderList(response.body() != null ? response.body().string() : "")) {
                    if ("1".equals(order.getOrderStatus())) {
                        productDetailActivity.currentOrderNo = order.getId();
                        break;
                    }
                }
                // If no status-1 order was found, orderNo keeps its earlier value. A value still
                // starting with ZYAI is reported as an order still being created, and a different
                // task flag is posted.
                if (productDetailActivity.currentOrderNo.startsWith("ZYAI")) {
                    Log.w("ProductDetail", "【支付4/5】未获取到服务器订单号，订单仍在创建中 | orderNo=" + productDetailActivity.currentOrderNo);
                    productDetailActivity.runOnUiThread(new OrderErrorTask(this, statusView, 0));
                } else {
                    Log.d("ProductDetail", "【支付4/5】获取订单号成功 | finalOrderNo=" + productDetailActivity.currentOrderNo);
                    productDetailActivity.runOnUiThread(new ProductDetailRunnable2(this, statusView, amount, 1));
                }
                break;
            case 2:
                String str2 = response.body() != null ? response.body().string() : "";
                int i2 = ProductDetailActivity.INITIAL_STATE;
                String str3 = null;
                // 在顶层或 result 中查找至少 10 位数字的订单号
                try {
                    JSONObject jSONObject = new JSONObject(str2);
                    // Keys are tried in this order, and the first value of ten or more digits
                    // wins. optString also turns a JSON number into text, so 1234567890 matches
                    // but the nine-digit 123456789 does not.
                    String[] strArr = {"id", "order_id", "orderId", "orderno", "order_no", "ordernumber", "OrderNo", "OrderId", "F15", "code", "billno", "billNo"};
                    for (int i3 = 0; i3 < 12; i3++) {
                        String optString = jSONObject.optString(strArr[i3], "");
                        if (!optString.isEmpty() && optString.matches("\\d{10,}")) {
                            str3 = optString;
                            break;
                        }
                    }
                    // The nested result object is searched with the same keys only when no
                    // top-level key matched.
                    if (str3 == null) {
                        JSONObject optJSONObject = jSONObject.optJSONObject("result");
                        if (optJSONObject != null) {
                            for (int i4 = 0; i4 < 12; i4++) {
                                String optString2 = optJSONObject.optString(strArr[i4], "");
                                if (!optString2.isEmpty() && optString2.matches("\\d{10,}")) {
                                    str3 = optString2;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception unused) {
                }
                // A body that is not JSON, or has no matching key, leaves orderNo unchanged, and
                // the flow still moves on to the next step.
                if (str3 != null && !str3.isEmpty()) {
                    productDetailActivity.currentOrderNo = str3;
                }
                Log.d("ProductDetail", "【支付1/5】创建订单成功 | finalOrderNo=" + productDetailActivity.currentOrderNo);
                productDetailActivity.runOnUiThread(new ProductDetailRunnable2(this, statusView, amount, 2));
                break;
            case 3:
                response.close();
                Log.d("ProductDetail", "【支付2/5】添加商品成功");
                // Flag 0 is the success variant of this task. onFailure posts the same task with
                // flag 1.
                productDetailActivity.runOnUiThread(new ProductPriceFTask(this, statusView, amount, 0));
                break;
            default:
                response.close();
                Log.d("ProductDetail", "【支付3/5】结算成功");
                productDetailActivity.runOnUiThread(new ProductPriceETask(this, statusView, amount, 0));
                break;
        }
    }
}
