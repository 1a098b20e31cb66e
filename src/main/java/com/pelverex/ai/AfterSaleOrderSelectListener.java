/*
 * Handles a tap on an order in the after-sale list by starting OrderDetailActivity from the stored
 * after-sale activity, passing only the order's id under the key order_id.
 */
package com.pelverex.ai;

import android.content.Intent;

import app.adapter.OrderActionListener;

import com.pelverex.ai.model.Order;

public final class AfterSaleOrderSelectListener implements OrderActionListener {
    public final AfterSaleActivity activity;

    public AfterSaleOrderSelectListener(AfterSaleActivity afterSaleActivity) {
        this.activity = afterSaleActivity;
    }

    @Override
    public void onOrderAction(Order order) {
        int i = AfterSaleActivity.DEFAULT_FLAG;
        AfterSaleActivity afterSaleActivity = this.activity;
        Intent intent = new Intent(afterSaleActivity, OrderDetailActivity.class);
        intent.putExtra("order_id", order.getId());
        afterSaleActivity.startActivity(intent);
    }
}
