/*
 * Collects event flags, each at most once, until build turns them into a ResultUpdateTask.
 */
package flags;

import android.util.SparseBooleanArray;

import app.speech.ResultUpdateTask;

public final class CommentLoadCallback {
    public final int kind;
    public final SparseBooleanArray flags = new SparseBooleanArray();
    public boolean built;

    public CommentLoadCallback(int kind) {
        this.kind = kind;
    }

    /**
     * After build, adding throws. Adding a flag that is already present sets the same key again,
     * so it is still held once.
     */
    public final void add(int flag) {
        if (this.built) {
            throw new IllegalStateException("flags already built");
        }
        this.flags.append(flag, true);
    }

    /**
     * This can run only once: built is set before the task is created, and from then on add and
     * build both throw.
     */
    public final ResultUpdateTask build() {
        if (this.built) {
            throw new IllegalStateException("flags already built");
        }
        this.built = true;
        return new ResultUpdateTask(this.flags);
    }
}
