/*
 * Click handler for the order detail screen, where mode picks the action. Mode 0 closes the
 * screen, 1 refetches the order, 2 asks for cancel confirmation, 3 starts an Alipay payment by
 * posting order data through the activity's OkHttp client, and any other mode opens a refund
 * screen. Modes 2 and up do nothing when activity.order is null.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.OrderItem;

import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class OrderDetailClickListener implements View.OnClickListener {
    public final int mode;
    public final OrderDetailActivity activity;

    public OrderDetailClickListener(OrderDetailActivity orderDetailActivity, int mode) {
        this.mode = mode;
        this.activity = orderDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        OrderDetailActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.fetchOrder();
                return;
            case 2:
                if (activity.order != null) {
                    // The confirm button runs DispatchRunnable2 mode 21 on the activity and the
                    // second button is given no runnable; setCancelable(true) also lets the back
                    // key close the dialog.
                    Dialog confirmDialog = com.pelverex.ai.util.AppUtils.showConfirmDialog(activity, "取消订单", 
                        "确定要取消该订单吗？订单号：" + activity.order.getId(), "确定",
                        new DispatchRunnable2(activity, 21), "再想想", null);
                    if (confirmDialog != null) {
                        confirmDialog.setCancelable(true);
                    }
                }
                return;
            case 3:
                Order order = activity.order;
                if (order != null) {
                    List children = order.getChildren();
                    // Payment needs at least one order item because the subject is taken from the
                    // first one; a null or empty list only shows the data-error toast.
                    if (children != null && !children.isEmpty()) {
                        String productName = ((OrderItem) children.get(0)).getProductName();
                        // With several items the subject becomes the first name plus 等, the item
                        // count and 件, so a three-item order whose first item is Pen gives Pen等3件.
                        if (children.size() > 1) {
                            productName = refreshReviews.MessageCodeMapper.startBuilder(productName, "等")
                                    .append(children.size()).append("件").toString();
                        }

                        final JSONObject params = new JSONObject();
                        try {
                            params.put("OutTradeNo", activity.order.getId());
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale, and %.2f rounds to cents, so a total of 12.5 is sent as
                            // 12.50.
                            params.put("TotalAmount", String.format(Locale.US, "%.2f", Double.valueOf(activity.calculateTotal())));
                            params.put("Subject", productName);
                        } catch (Exception e) {
                            Toast.makeText(activity, "参数异常", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(activity, "正在拉起支付...", Toast.LENGTH_SHORT).show();
                        Request request = new Request.Builder()
                            .url(com.pelverex.ai.util.AppConstants.alipayCreateUrl)
                            .header("Content-Type", "application/json")
                            .post(RequestBody.create(params.toString(), MediaType.parse("application/json")))
                            .build();
                        // The call is asynchronous; OrderResponseCallback mode 4 receives the
                        // server reply.
                        activity.client.newCall(request).enqueue(new OrderResponseCallback(activity, 4));
                    } else {
                        Toast.makeText(activity, "订单商品数据异常，请联系客服", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            default:
                if (activity.order != null) {
                    // An order already in refund opens its refund detail by order number with
                    // request code 302; otherwise the whole order goes to the refund application
                    // screen with code 301.
                    if (activity.refunding) {
                        Intent intent = new Intent(activity, RefundDetailActivity.class);
                        intent.putExtra("order_no", activity.order.getId());
                        activity.startActivityForResult(intent, 302);
                    } else {
                        Intent intent2 = new Intent(activity, RefundApplyActivity.class);
                        intent2.putExtra("order", activity.order);
                        activity.startActivityForResult(intent2, 301);
                    }
                }
                return;
        }
    }
}
