/*
 * Posts a refresh of the SimultaneousInterpretationActivity held by a RoomEventListener. It is
 * built with a type code, but every code, unknown ones included, ends in the same refreshViewState
 * call, so the value changes nothing in what runs.
 */
package com.pelverex.ai;

public final class InterpretationRefreshTask implements Runnable {
    public final int type;

    public final RoomEventListener owner;

    public InterpretationRefreshTask(RoomEventListener roomEventListener, int i) {
        this.type = i;
        this.owner = roomEventListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RoomEventListener roomEventListener = this.owner;
        // Cases 0 to 3 and the default behave alike. A new type needs its own case only if it must
        // act differently.
        switch (this.type) {
            case 0:
                int i = SimultaneousInterpretationActivity.INIT_VALUE;
                roomEventListener.activity.refreshViewState();
                return;
            case 1:
                int i2 = SimultaneousInterpretationActivity.INIT_VALUE;
                roomEventListener.activity.refreshViewState();
                return;
            case 2:
                int i3 = SimultaneousInterpretationActivity.INIT_VALUE;
                roomEventListener.activity.refreshViewState();
                return;
            case 3:
                int i4 = SimultaneousInterpretationActivity.INIT_VALUE;
                roomEventListener.activity.refreshViewState();
                return;
            default:
                int i5 = SimultaneousInterpretationActivity.INIT_VALUE;
                roomEventListener.activity.refreshViewState();
                return;
        }
    }
}
