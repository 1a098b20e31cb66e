/*
 * Process-wide lifecycle: counts started and resumed activities; TaskRunner task 17 sends the
 * delayed ON_PAUSE / ON_STOP when the counts have dropped to 0, and notes that it sent them.
 */
package androidx.lifecycle;

import androidx.annotation.NonNull;

public class ProcessLifecycleState implements LifecycleOwner {
    public int startedCounter = 0;
    public int resumedCounter = 0;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
