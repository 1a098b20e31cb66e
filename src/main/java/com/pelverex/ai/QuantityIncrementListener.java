/*
 * Plus button for one line of a refund form. It raises that item's entry in RefundApplyActivity's
 * quantities list by one, up to maxValue, shows the new count and has the activity recompute the
 * refund amount.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.TextView;

public final class QuantityIncrementListener implements View.OnClickListener {
    public final RefundApplyActivity activity;
    public final TextView countView;
    public final int index;
    public final int maxValue;

    public QuantityIncrementListener(RefundApplyActivity refundApplyActivity, int i, int i2, TextView textView) {
        this.activity = refundApplyActivity;
        this.index = i;
        this.maxValue = i2;
        this.countView = textView;
    }

    @Override
    public final void onClick(View view) {
        int count = this.activity.quantities.get(this.index).intValue();
        // At the cap the click is ignored without feedback; with maxValue 3 and a count of 3,
        // nothing changes.
        if (count < this.maxValue) {
            int i = count + 1;
            this.activity.quantities.set(this.index, Integer.valueOf(i));
            this.countView.setText(String.valueOf(i));
            // Runs after the list is updated, so the recomputed amount uses the new count.
            this.activity.updateRefundAmount();
        }
    }
}
