/*
 * Restores the submit button of the refund detail screen (the owner's target) after a failed
 * logistics lookup: kind 0 the request failed, any other kind the reply was refused (the messages
 * of RefundQueryFailureTask).
 */
package com.pelverex.ai;

import android.widget.TextView;

import core.AddressManager;

public final class RefundTrackTask implements Runnable {
    public final AddressManager owner;
    public final TextView view;
    public final int kind;

    public RefundTrackTask(AddressManager owner, TextView view, int kind) {
        this.owner = owner;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        new RefundQueryFailureTask(new RefundQueryHolder(26, owner.target, null, null), view, kind).run();
    }
}
