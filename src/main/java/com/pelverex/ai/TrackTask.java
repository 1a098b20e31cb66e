/*
 * Shows an express-tracking error on the ExpressTrackActivity held as the owner's target: kind 0
 * a failed query, 1 a reply that could not be parsed, any other kind a network error (the messages
 * of ExpressTrackErrorRunnable).
 */
package com.pelverex.ai;

import core.AddressManager;

public final class TrackTask implements Runnable {
    public final AddressManager owner;
    public final int kind;

    public TrackTask(AddressManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        new ExpressTrackErrorRunnable(new RefundQueryHolder(25, owner.target, null, null), kind).run();
    }
}
