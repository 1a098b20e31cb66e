/*
 * Holds a fixed executor of four threads made by WorkerThreadFactory, plus a spare tag slot; the
 * threads start as tasks arrive.
 */
package app.worker;

import events.EventHub;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkerPool extends EventHub {
    public final ExecutorService executor = Executors.newFixedThreadPool(4, new WorkerThreadFactory());
    public Object tag; 

    public WorkerPool() {
        super(0);
    }
}
