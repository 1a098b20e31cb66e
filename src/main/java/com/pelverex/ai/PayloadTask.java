/*
 * Hands a parsed reply to a screen on its UI thread. Kind 11: the express-tracking JSON goes to the
 * ExpressTrackActivity held as the owner's target.
 */
package com.pelverex.ai;

import core.AddressManager;

import org.json.JSONObject;

public final class PayloadTask implements Runnable {
    public final AddressManager owner;
    public final int kind;
    public final Object payload;

    public PayloadTask(AddressManager owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        ((ExpressTrackActivity) owner.target).handleResponse((JSONObject) payload);
    }
}
