/*
 * schedule posts a TaskRunner for this task through BleIoQueue.INSTANCE.handler after 80 ms;
 * runPending runs and clears pending unless done is set.
 */
package com.melnovel.melnovel.core.tools;

import app.dispatch.TaskRunner;

public abstract class PendingTask {

    public abstract void execute();

    public Runnable pending;

    public boolean done = false;

    public final void schedule() {
        BleIoQueue.INSTANCE.handler.postDelayed(new TaskRunner(this, 25), 80L);
    }

    public final void runPending() {
        if (pending != null && !done) {
            pending.run();
            pending = null;
        }
    }
}
