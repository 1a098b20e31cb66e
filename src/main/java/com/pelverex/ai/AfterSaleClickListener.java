/*
 * Click listener for the after-sale screen whose action is fixed by kind. Kind 0 closes the
 * activity with finish(), and every other kind calls submitRequest() on it.
 */
package com.pelverex.ai;

import android.view.View;

public final class AfterSaleClickListener implements View.OnClickListener {
    public final int kind;
    public final AfterSaleActivity activity;

    public AfterSaleClickListener(AfterSaleActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AfterSaleActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.finish();
                return;
            default:
                activity.loadOrders();
                return;
        }
    }
}
