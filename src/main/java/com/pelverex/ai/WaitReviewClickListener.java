/*
 * Handles the two buttons of WaitReviewActivity. Action 0 closes the screen, and any other action
 * switches the view to state 1 and then reloads the orders, so the state changes before loading
 * starts.
 */
package com.pelverex.ai;

import android.view.View;

public final class WaitReviewClickListener implements View.OnClickListener {
    public final int action;
    public final WaitReviewActivity activity;

    public WaitReviewClickListener(WaitReviewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        WaitReviewActivity wrapper = this.activity;
        int i;
        switch (action) {
            case 0:
                i = WaitReviewActivity.DEFAULT_CODE;
                wrapper.finish();
                return;
            // showState(1) runs before loadOrders() so the new state is visible while the reload
            // is in progress.
            default:
                i = WaitReviewActivity.DEFAULT_CODE;
                wrapper.showState(1);
                wrapper.loadOrders();
                return;
        }
    }
}
