/*
 * Project serial executor (AppCompatDelegate's SerialExecutor in the project's form): tasks run
 * one after another on the wrapped executor; each runs inside a MessageTask (type 12) that calls
 * scheduleNext() when it ends, which starts the next one.
 */
package androidx.appcompat.app;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import app.dispatch2.MessageTask;

public final class SerialTaskExecutor implements Executor {

    public final Object lock = new Object();
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public final Executor executor;
    public Runnable active;

    public SerialTaskExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable runnable) {
        synchronized (lock) {
            tasks.add(new MessageTask(this, 12, runnable));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    /** Starts the next queued task, if any. */
    public void scheduleNext() {
        synchronized (lock) {
            active = tasks.poll();
            if (active != null) {
                executor.execute(active);
            }
        }
    }
}
