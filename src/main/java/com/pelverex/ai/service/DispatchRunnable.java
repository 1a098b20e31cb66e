/*
 * Delivers one string to a StringCallback when run: mode 0 calls onError3, and any other mode
 * calls onResult2.
 */
package com.pelverex.ai.service;

public final class DispatchRunnable implements Runnable {
    public final StringCallback target;
    public final int mode;
    public final String string;

    public DispatchRunnable(StringCallback target, String string, int mode) {
        this.mode = mode;
        this.target = target;
        this.string = string;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.onError3(this.string);
                break;
            default:
                this.target.onResult2(this.string);
        }
    }
}
