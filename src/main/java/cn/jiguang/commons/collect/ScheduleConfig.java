/*
 * When a collector may run again: per tag, how many runs (frequency) a window of milliseconds
 * allows; the delay is what is left of that share of the window since the last run (its business
 * time). A tag without settings runs at once.
 */
package cn.jiguang.commons.collect;

import java.util.concurrent.ConcurrentHashMap;

public final class ScheduleConfig {
    private static final ScheduleConfig INSTANCE = new ScheduleConfig();

    private final ConcurrentHashMap<String, Integer> frequencies = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> windows = new ConcurrentHashMap<>();

    private ScheduleConfig() {
    }

    public static ScheduleConfig getInstance() {
        return INSTANCE;
    }

    public int getFrequency(String tag) {
        Integer frequency = frequencies.get(tag);
        return frequency == null ? 0 : frequency;
    }

    public long getWindow(String tag) {
        Long window = windows.get(tag);
        return window == null ? 0L : window;
    }

    /** Milliseconds to wait before the tag's next run; 0 or less means now. */
    public long getDelay(String tag, int frequency, long window) {
        if (frequency <= 0 || window <= 0) {
            return 0L;
        }
        long next = BaseCollector.getLastBizTime(tag) + window / frequency;
        return next - System.currentTimeMillis();
    }
}
