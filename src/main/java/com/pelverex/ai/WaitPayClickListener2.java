/*
 * A click listener for WaitPayOrderActivity: kind 0 closes the screen with finish, and any other
 * kind sets display state 1 and then reloads the orders.
 */
package com.pelverex.ai;

import android.view.View;

public final class WaitPayClickListener2 implements View.OnClickListener {
    public final int kind;
    public final WaitPayOrderActivity activity;

    public WaitPayClickListener2(WaitPayOrderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        WaitPayOrderActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    activity.finish();
                    return;
                }
            default:
                {
                    // The state change is applied before loadOrders starts, so the screen switches
                    // before any reload result arrives.
                    activity.showState(1);
                    activity.loadOrders();
                    return;
                }
        }
    }
}
