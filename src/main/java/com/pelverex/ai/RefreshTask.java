/*
 * Redraws a screen's list on its UI thread. Kind 12: the order list of the WaitShipActivity held
 * as the owner's target, after an order's refund state changed.
 */
package com.pelverex.ai;

import core.AddressManager;

public final class RefreshTask implements Runnable {
    public final AddressManager owner;
    public final int kind;

    public RefreshTask(AddressManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        WaitShipActivity activity = (WaitShipActivity) owner.target;
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
