/*
 * Delivers a message to a PlaybackCallback when run; the constructor used decides whether it
 * arrives as onProgress or onStart.
 */
package com.pelverex.ai.service;

public final class DispatchTask implements Runnable {
    public final int mode;    public final String message;
    public final PlaybackCallback target;
    public DispatchTask(final PlaybackCallback target, final String message, final int mode) {
        // The third argument only selects this constructor; its value is not used
        this.mode = 1;
        this.target = target;
        this.message = message;
    }

    public DispatchTask(final PlaybackCallback target, final String message) {
        mode = 0;
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        // The two-argument constructor sets mode 0 and so calls onProgress. The three-argument one
        // always sets mode 1, which falls to default and calls onStart.
        switch (mode) {
            default:
                 target.onStart(message);
                return;
            case 0:
                target.onProgress(message);
                return;
        }
    }
}
