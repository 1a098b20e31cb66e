/*
 * UI-thread step that adds a received message or removes a handled order; kind, target and the
 * two arguments are those of DispatchRunnable, which does the work (kind 18: order handled on the
 * wait-ship list, kind 19: assistant chat message).
 */
package com.pelverex.ai;

public final class AddMessageTask implements Runnable {
    private final DispatchRunnable delegate;

    public AddMessageTask(int kind, Object target, Object arg1, Object arg2) {
        this.delegate = new DispatchRunnable(kind, target, arg1, arg2);
    }

    @Override
    public void run() {
        delegate.run();
    }
}
