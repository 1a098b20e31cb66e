/*
 * Delivers one stored string to a StatusCallback when run, for example after being posted to
 * another thread's queue. The constructor overload decides which callback method run calls, so one
 * class serves messages, errors and status updates.
 */
package com.pelverex.ai.service;

public final class DeferredCall implements Runnable {
    public final int mode;
    public final StatusCallback target;
    public final String argument;

    public DeferredCall(StatusCallback target, String argument) {
        this.mode = 0;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The three-argument form with an int selects mode 2, so run delivers the text to onStatus.
     */
    public DeferredCall(StatusCallback target, String argument, int i) {
        this.mode = 2;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The text handed to onError is argument2; the first string is not kept.
     */
    public DeferredCall(StatusCallback target, String argument, String argument2) {
        this.mode = 1;
        this.target = target;
        this.argument = argument2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.onMessage(this.argument);
                return;
            case 1:
                this.target.onError(this.argument);
                return;
            default:
                this.target.onStatus(this.argument);
                return;
        }
    }
}
