/*
 * Immutable set of the event flags a listener collected before a flush.
 */
package app.speech;

import android.util.SparseBooleanArray;

public final class ResultUpdateTask {
    public final SparseBooleanArray flags;

    public ResultUpdateTask(SparseBooleanArray flags) {
        this.flags = flags;
    }

    public final boolean contains(int flag) {
        return this.flags.get(flag);
    }

    public final int size() {
        return this.flags.size();
    }
}
