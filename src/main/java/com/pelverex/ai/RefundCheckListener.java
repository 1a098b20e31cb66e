/*
 * One listener per row writes the row's checked state into checkedStates at its fixed position and
 * then recomputes the refund total. The position must be a valid index, because ArrayList.set
 * throws otherwise.
 */
package com.pelverex.ai;

import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * 退款申请页：勾选状态变化监听。
 */
public final class RefundCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final RefundApplyActivity activity;
    public final int position;

    public RefundCheckListener(RefundApplyActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        RefundApplyActivity activity = this.activity;
        ArrayList checkedStates = activity.checkedStates;
        Boolean checked = isChecked;
        checkedStates.set(this.position, checked);
        activity.updateRefundAmount();
    }
}
