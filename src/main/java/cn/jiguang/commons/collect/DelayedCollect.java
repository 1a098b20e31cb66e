/*
 * A collector's task held back by its schedule: when due it is handed to the executor under its
 * collect type.
 */
package cn.jiguang.commons.collect;

public final class DelayedCollect implements Runnable {
    public final BaseCollector collector;
    public final Runnable task;
    public final CollectType collectType;

    public DelayedCollect(BaseCollector collector, Runnable task, CollectType collectType) {
        this.collector = collector;
        this.task = task;
        this.collectType = collectType;
    }

    @Override
    public void run() {
        ScheduleExecutor.getInstance().submit(task, collectType);
    }
}
