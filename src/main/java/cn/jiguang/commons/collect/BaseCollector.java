/*
 * Base for tagged collectors. The public collect entry points wrap the work in a CollectTask and
 * pass it to the shared ScheduleExecutor, either at once or after a delay that ScheduleConfig
 * computes from the collector's tag. Static helpers keep, per tag, the last business time and the
 * last report time as epoch milliseconds in SpStore, under the tag plus a suffix. Every step
 * catches Throwable and logs it, so a failure never reaches the caller.
 */
package cn.jiguang.commons.collect;

import androidx.recyclerview.widget.TextHelpers;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import util.Strings;

public abstract class BaseCollector {

    public abstract String getTag();

    private CollectTask createTask(String tag, boolean forced, JSONObject extra) {
        return new CollectTask(this, tag, extra, forced);
    }

    /**
     * Writes the current time under tag + "_blt", the key that getLastBizTime reads back.
     */
    public static void recordBizTime(String tag) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            SpStore.getInstance().putLong(tag + "_blt", currentTimeMillis);
        } catch (Throwable th) {
            TextHelpers.w("JCommon", new StringBuilder("record biz time failed: "), th);
        }
    }

    public static void recordReportTime(String tag) {
        try {
            SpStore.getInstance().putLong(tag + "_rlt", System.currentTimeMillis());
        } catch (Throwable th) {
            TextHelpers.w("JCommon", new StringBuilder("set last report time failed: "), th);
        }
    }

    /**
     * Returns 0 both when nothing was recorded and when the store throws, so callers cannot tell
     * those cases apart.
     */
    public static long getLastBizTime(String tag) {
        try {
            return SpStore.getInstance().getLong(tag + "_blt", 0L);
        } catch (Throwable th) {
            TextHelpers.w("JCommon", new StringBuilder("get last biz time failed: "), th);
            return 0L;
        }
    }

    public static long getLastReportTime(String tag) {
        try {
            return SpStore.getInstance().getLong(tag + "_rlt", 0L);
        } catch (Throwable th) {
            TextHelpers.w("JCommon", new StringBuilder("get last report time failed: "), th);
            return 0L;
        }
    }

    /**
     * Not forced; collectForced and collectWithExtra pass forced=true, and the latter also hands
     * extra JSON to the task.
     */
    public final void collect(CollectType collectType) {
        scheduleCollect(collectType, false, null);
    }

    public final void collectForced(CollectType collectType) {
        scheduleCollect(collectType, true, null);
    }

    public final void collectWithExtra(CollectType collectType, JSONObject extra) {
        scheduleCollect(collectType, true, extra);
    }

    /**
     * getTag is called once, and the same tag goes both to the task and to the schedule lookup.
     */
    private void scheduleCollect(CollectType collectType, boolean forced, JSONObject extra) {
        try {
            String tag = getTag();
            scheduleTask(tag, collectType, createTask(tag, forced, extra));
        } catch (Throwable th) {
            TextHelpers.w("JCommon", new StringBuilder("schedule collect failed, err:"), th);
        }
    }

    private void scheduleTask(String tag, CollectType collectType, Runnable task) {
        try {
            int frequency = ScheduleConfig.getInstance().getFrequency(tag);
            long window = ScheduleConfig.getInstance().getWindow(tag);
            // A positive delay wraps the task in DelayedCollect on the executor's timer. Zero or a
            // negative delay submits it at once under the given collect type.
            long delay = ScheduleConfig.getInstance().getDelay(tag, frequency, window);
            if (delay > 0) {
                DelayedCollect taskWrapper = new DelayedCollect(this, task, collectType);
                ScheduleExecutor.getInstance().schedule(taskWrapper, delay, TimeUnit.MILLISECONDS);
            } else {
                ScheduleExecutor.getInstance().submit(task, collectType);
            }
        } catch (Throwable th) {
            TextHelpers.w("JCommon", Strings.newBuilder("schedule task failed, tag:", tag, ", err:"), th);
        }
    }

    /**
     * The default ignores the outcome; subclasses may override it to react to success or to the
     * extra data.
     */
    public void onCollectResult(boolean success, JSONObject extra) {}

    public abstract void setEnabled(boolean enable);
}
