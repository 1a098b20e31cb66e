/*
 * Gives one shared registry that holds a WorkerPool. getInstance uses double-checked locking on
 * the volatile field, so threads that call it at the same moment all get the same instance.
 */
package app.worker;

import events.EventHub;

public final class WorkerRegistry extends EventHub {

    public final WorkerPool workers = new WorkerPool();

    public static volatile WorkerRegistry instance;

    public WorkerRegistry() {
        super(0);
    }

    public static WorkerRegistry getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (WorkerRegistry.class) {
            // Checked again under the lock because another thread may have set the instance after
            // the first check.
            if (instance == null) {
                instance = new WorkerRegistry();
            }

            return instance;
        }
    }
}
