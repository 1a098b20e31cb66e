/*
 * Responds to a checkbox on the pending payment screen. It sets every product's selected flag to
 * the checkbox state, then refreshes the list and recomputes the total. Both modes run the same
 * steps.
 */
package com.pelverex.ai;

import android.widget.CompoundButton;

import com.pelverex.ai.model.Product;

import java.util.Iterator;

/* 待支付复选框的选中状态监听器，同步更新选中的商品列表 */
public final class WaitPayCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final WaitPayActivity activity;

    public WaitPayCheckedListener(WaitPayActivity waitPayActivity, int i) {
        this.mode = i;
        this.activity = waitPayActivity;
    }

    private final void applySelection(CompoundButton compoundButton, boolean z) {
        Iterator it = this.activity.products.iterator();
        while (it.hasNext()) {
            ((Product) it.next()).setSelected(z);
        }
        // The adapter refresh and the total update come after the loop so they both read the new
        // flags. An empty product list still triggers both.
        this.activity.adapter.notifyDataSetChanged();
        this.activity.updateTotalPrice();
    }

    private final void applySelectionDefault(CompoundButton compoundButton, boolean z) {
        Iterator it = this.activity.products.iterator();
        while (it.hasNext()) {
            ((Product) it.next()).setSelected(z);
        }
        this.activity.adapter.notifyDataSetChanged();
        this.activity.updateTotalPrice();
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.mode) {
            case 0:
                applySelection(compoundButton, z);
                return;
            default:
                applySelectionDefault(compoundButton, z);
                return;
        }
    }
}
