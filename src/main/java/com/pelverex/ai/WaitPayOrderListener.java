/*
 * Handles actions on orders waiting for payment. A plain action opens the detail screen for the
 * order's id. startPayment checks the order and posts a payment creation request, whose response
 * goes to WaitPayOrderCallback in mode 0.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.widget.Toast;

import app.adapter.OrderActionListener;

import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.OrderItem;
import com.pelverex.ai.util.AppConstants;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class WaitPayOrderListener implements OrderActionListener {

    public final WaitPayOrderActivity activity;

    public WaitPayOrderListener(WaitPayOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOrderAction(Order order) {
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra("order_id", order.getId());
        activity.startActivity(intent);
    }

    public void startPayment(Order order) {
        List<OrderItem> items = order.getChildren();
        // An order with no line items is turned away with a toast and no request is made.
        if (items != null && !items.isEmpty()) {
            String outTradeNo = order.getId();
            String totalAmount = order.getTotalAmt();
            // The id and the total amount are both required because they become OutTradeNo and
            // TotalAmount in the request body.
            if (outTradeNo == null || outTradeNo.isEmpty() || totalAmount == null || totalAmount.isEmpty()) {
                Toast.makeText(activity, "订单数据异常", Toast.LENGTH_SHORT).show();
                return;
            }
            String subject = items.get(0).getProductName();
            // With several items, the first product name and 等 are passed to builderOf, and then
            // the item count and 件 are appended; a single item uses just the product name.
            if (items.size() > 1) {
                subject = refreshReviews.MessageCodeMapper.builderOf(subject, "等").append(items.size()).append("件").toString();
            }
            Toast.makeText(activity, "正在拉起支付...", Toast.LENGTH_SHORT).show();
            JSONObject json = new JSONObject();
            try {
                json.put("OutTradeNo", outTradeNo);
                json.put("TotalAmount", totalAmount);
                json.put("Subject", subject);
            } catch (JSONException e) {
                Toast.makeText(activity, "参数异常", Toast.LENGTH_SHORT).show();
                return;
            }
            // The JSON body is posted to the Alipay create URL asynchronously, so this method
            // returns before any response arrives.
            Request request = new Request.Builder().url(AppConstants.alipayCreateUrl)
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(json.toString(), MediaType.parse("application/json")))
                    .build();
            activity.httpClient.newCall(request).enqueue(new WaitPayOrderCallback(activity,0));
            return;
        }
        Toast.makeText(activity, "订单商品数据异常，请联系客服", Toast.LENGTH_SHORT).show();
    }
}
