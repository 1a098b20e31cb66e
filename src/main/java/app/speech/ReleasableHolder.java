/*
 * Lets a thread wait until a release running elsewhere signals that it has finished.
 */
package app.speech;

import android.os.ConditionVariable;

public final class ReleasableHolder {
    public final ConditionVariable condition = new ConditionVariable();

    public final void signal() {
        condition.open();
    }
}
