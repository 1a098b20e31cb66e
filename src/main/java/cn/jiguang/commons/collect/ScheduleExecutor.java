/*
 * The collectors' worker: one background thread that runs submitted tasks in order and delayed
 * ones when they are due.
 */
package cn.jiguang.commons.collect;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ScheduleExecutor {
    private static final ScheduleExecutor INSTANCE = new ScheduleExecutor();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "JCommon-collect");
        thread.setDaemon(true);
        return thread;
    });

    private ScheduleExecutor() {
    }

    public static ScheduleExecutor getInstance() {
        return INSTANCE;
    }

    /** Runs the task now; false when it was refused. */
    public boolean submit(Runnable task, CollectType collectType) {
        try {
            executor.execute(task);
            return true;
        } catch (Throwable th) {
            Logger2.logWarnWithCause("ScheduleExecutor", "submit failed: " + collectType, th);
            return false;
        }
    }

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        executor.schedule(task, delay, unit);
    }
}
