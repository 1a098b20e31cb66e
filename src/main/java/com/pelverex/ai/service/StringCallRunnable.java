/*
 * Wraps one deferred call of b on the given MatchListCallback with the stored string, so the call can be posted
 * and run later.
 */
package com.pelverex.ai.service;

import androidx.appcompat.widget.MatchListCallback;

public final class StringCallRunnable implements Runnable {
    public final int mode;
    public final MatchListCallback target;
    public final String message;

    public StringCallRunnable(MatchListCallback target, String str, int i6) {
        this.mode = i6;
        this.target = target;
        this.message = str;
    }

    @Override
    public final void run() {
        // All three mode branches make the same call, so mode does not change what runs.
        switch (this.mode) {
            case 0:
                this.target.onFailure(this.message);
                return;
            case 1:
                this.target.onFailure(this.message);
                return;
            default:
                this.target.onFailure(this.message);
                return;
        }
    }
}
