/*
 * Process-wide lifecycle: counts started (a) and resumed (b) activities; TaskRunner task 17 sends
 * the delayed ON_PAUSE / ON_STOP when the counts have dropped to 0. c and d: pause / stop sent.
 */
package androidx.lifecycle;

import androidx.annotation.NonNull;

public class F implements LifecycleOwner {
    public int a = 0;
    public int b = 0;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry(this);

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return f;
    }
}
