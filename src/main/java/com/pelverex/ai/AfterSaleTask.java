/*
 * Switches AfterSaleActivity's list area into an error or empty state. Mode 0 hides the list, the
 * empty text and the loading view and shows the retry view. Any other mode calls the activity's
 * showEmptyState.
 */
package com.pelverex.ai;

import android.view.View;

// AfterSaleActivity 的 UI 状态任务
public final class AfterSaleTask implements Runnable {
    public final int mode;
    public final AfterSaleActivity activity;

    public /* synthetic */ AfterSaleTask(AfterSaleActivity afterSaleActivity, int i) {
        this.mode = i;
        this.activity = afterSaleActivity;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                activity.orderList.setVisibility(View.GONE);
                activity.emptyText.setVisibility(View.GONE);
                // loadingView and retryView are skipped when null, but orderList and emptyText are
                // used without a check.
                if (activity.loadingView != null) {
                    activity.loadingView.setVisibility(View.GONE);
                }
                if (activity.retryView != null) {
                    activity.retryView.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            default:
                activity.showEmptyState();
                return;
        }
    }
}
