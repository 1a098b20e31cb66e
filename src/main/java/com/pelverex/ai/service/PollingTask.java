/*
 * Self-repeating job on the LayoutSolver's main handler: mode 0 re-posts every 30 s, other modes
 * every 10 s. Each run starts a HeartbeatTask thread with that mode only while measureHolder is
 * set.
 */
package com.pelverex.ai.service;

import android.os.Handler;

public final class PollingTask implements Runnable {
    public final int mode;
    public final LayoutSolver owner;

    public PollingTask(LayoutSolver solver, int i) {
        this.mode = i;
        this.owner = solver;
    }

    @Override
    public final void run() {
        LayoutSolver solver;
        switch (mode) {
            case 0:
                solver = owner;
                // needsLayout acts as a latch: mode 0 starts a thread only when it is false,
                // setting it first.
                if ((String) solver.measureHolder != null && !solver.needsLayout) {
                    solver.needsLayout = true;
                    new Thread(new HeartbeatTask(solver, 0)).start();
                }
                ((Handler) solver.mainHandler).postDelayed(this, 30000L);
                break;
            default:
                solver = owner;
                if ((String) solver.measureHolder != null) {
                    new Thread(new HeartbeatTask(solver, 1)).start();
                }
                ((Handler) solver.mainHandler).postDelayed(this, 10000L);
                break;
        }
    }
}
