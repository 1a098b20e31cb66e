/*
 * Runnable that re-enables a button on ProductDetailActivity and shows a failure toast: action 0
 * reports that the order is still being created, and any other action reports a network error.
 */
package com.pelverex.ai;

import android.widget.TextView;
import android.widget.Toast;

public final class OrderErrorTask implements Runnable {
    public final int action;
    public final PaymentStepCallback presenter;
    public final TextView view;

    public OrderErrorTask(PaymentStepCallback presenter, TextView view, int action) {
        this.action = action;
        this.presenter = presenter;
        this.view = view;
    }

    @Override
    public final void run() {
        TextView view = this.view;
        PaymentStepCallback presenter = this.presenter;
        int action = this.action;
        switch (action) {
            case 0: {
                int marker = ProductDetailActivity.INITIAL_STATE;
                ProductDetailActivity activity = presenter.activity;
                // In both branches the button is restored before the toast, so the user can retry
                // straight away.
                activity.resetPayState(view);
                Toast.makeText(activity, "订单创建中，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                int marker = ProductDetailActivity.INITIAL_STATE;
                ProductDetailActivity activity = presenter.activity;
                activity.resetPayState(view);
                Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
