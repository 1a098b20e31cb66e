/*
 * When run, calls refreshTranslationUi on the given RoomEventListener's activity; the stored mode
 * does not change this call.
 */
package com.pelverex.ai;

public final class InterpretationRefreshRunnable implements Runnable {

    public final int mode;
    public final RoomEventListener ctx;

    public InterpretationRefreshRunnable(RoomEventListener ctx, int type) {
        this.mode = type;
        this.ctx = ctx;
    }

    @Override
    public final void run() {
        ctx.activity.refreshTranslationUi();
    }

}
