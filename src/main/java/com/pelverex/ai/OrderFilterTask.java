/*
 * Two-stage runnable for the waiting-for-delivery order list. Kind 0 filters a list of orders and
 * posts kind 1 with the result through runOnUiThread, and kind 1 puts that result into the
 * activity. Both stages cast the dispatcher's owner to WaitShipActivity, so the owner must be that
 * activity.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.Order;

import java.util.ArrayList;

public final class OrderFilterTask implements Runnable {
    public final int kind;
    public final DeviceEventDispatcher activity;
    public final ArrayList orders;

    public OrderFilterTask(DeviceEventDispatcher deviceEventDispatcher, ArrayList arrayList, int i) {
        this.kind = i;
        this.activity = deviceEventDispatcher;
        this.orders = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        DeviceEventDispatcher deviceEventDispatcher = this.activity;
        switch (i) {
            case 0:
                WaitShipActivity waitShipActivity = (WaitShipActivity) deviceEventDispatcher.owner;
                ArrayList arrayList = new ArrayList();
                for (Order order : (ArrayList<Order>) this.orders) {
                    String orderStatus = order.getOrderStatus();
                    String refundStatus = order.getRefundStatus();
                    Log.d("WaitShipActivity", "  过滤: id=" + order.getId() + ", orderStatus=" + orderStatus + ", refundStatus=" + refundStatus);
                    // Keeps orders whose status is 4 or 9 unless the refund status is 8. For
                    // example, status 4 with refund 8 is dropped, while status 9 with a null
                    // refund is kept, because equals on a null argument is false.
                    if (("4".equals(orderStatus) || "9".equals(orderStatus)) && !"8".equals(refundStatus)) {
                        arrayList.add(order);
                    }
                }
                Log.d("WaitShipActivity", "待收货订单数(过滤后): " + arrayList.size());
                // The second stage gets the filtered copy and the same dispatcher, so it reaches
                // the same activity.
                waitShipActivity.runOnUiThread(new OrderFilterTask(deviceEventDispatcher, arrayList, 1));
                break;
            default:
                WaitShipActivity waitShipActivity2 = (WaitShipActivity) deviceEventDispatcher.owner;
                // The activity's list object is kept and its contents are replaced through clear
                // and addAll before the adapter refresh. The two flags record that data has
                // arrived and that no reload is pending.
                waitShipActivity2.loadedOnce = true;
                waitShipActivity2.orders.clear();
                waitShipActivity2.orders.addAll(this.orders);
                waitShipActivity2.adapter.notifyDataSetChanged();
                waitShipActivity2.needsRefresh = false;
                // An empty result posts UiTaskRunnable2 kind 11, and otherwise showState(0) is applied
                // directly.
                if (waitShipActivity2.orders.isEmpty()) {
                    waitShipActivity2.runOnUiThread(new UiTaskRunnable2(waitShipActivity2, 11));
                    break;
                } else {
                    waitShipActivity2.showState(0);
                    break;
                }
        }
    }
}
