/*
 * Reacts to actions on orders waiting for shipment. A tap on an order opens OrderDetailActivity
 * with the order id for a result under request code 202, and showConfirmReceiptDialog asks first,
 * running DispatchRunnable3 mode 28 with the order only when the user confirms.
 */
package com.pelverex.ai;

import app.adapter.OrderActionListener;

import android.app.Dialog;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.pelverex.ai.model.Order;

public final class WaitShipCallback implements OrderActionListener {
    public final WaitShipActivity activity;

    public WaitShipCallback(WaitShipActivity waitShipActivity) {
        this.activity = waitShipActivity;
    }

    @Override
    public void onOrderAction(Order order) {
        int requestCode = WaitShipActivity.DEFAULT_CODE;
        ComponentActivity activity = this.activity;
        activity.getClass();
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra("order_id", order.getId());
        activity.startActivityForResult(intent, 202);
    }

    public void showConfirmReceiptDialog(Order order) {
        int requestCode = WaitShipActivity.DEFAULT_CODE;
        WaitShipActivity activity = this.activity;

        Dialog dialog = com.pelverex.ai.util.AppUtils.showConfirmDialog(activity,
                "确认收货",
                text.Strings.concat("确定要确认收货吗？订单号：", order.getId()),
                "确认",
                new DispatchRunnable3(activity, 28, order),
                "取消",
                null);

        // showConfirmDialog may return null, so the flag is set only on a real dialog; with it
        // true the back key can close the dialog without confirming.
        if (dialog != null) {
            dialog.setCancelable(true);
        }
    }
}
