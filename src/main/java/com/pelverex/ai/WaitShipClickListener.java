/*
 * Handles clicks for WaitShipActivity: kind 0 closes the screen, and any other kind marks it for
 * refresh, switches to state 1 and reloads orders.
 */
package com.pelverex.ai;

import android.view.View;

/**
 * WaitShipActivity 的点击处理，kind 区分两种操作。
 */
public final class WaitShipClickListener implements View.OnClickListener {
    public final int kind;
    public final WaitShipActivity activity;

    public WaitShipClickListener(WaitShipActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WaitShipActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.finish();
                break;
            default:
                // needsRefresh is set before showState and loadOrders run, so both calls already
                // see it as true.
                activity.needsRefresh = true;
                activity.showState(1);
                activity.loadOrders();
                break;
        }
    }
}
