/*
 * One run of a collector: unless forced, it is skipped while the collector's last run is younger
 * than its schedule allows; otherwise the run is recorded (business time) and the collector gets
 * the outcome with the extra data.
 */
package cn.jiguang.commons.collect;

import org.json.JSONObject;

public final class CollectTask implements Runnable {
    public final BaseCollector collector;
    public final String tag;
    public final JSONObject extra;
    public final boolean forced;

    public CollectTask(BaseCollector collector, String tag, JSONObject extra, boolean forced) {
        this.collector = collector;
        this.tag = tag;
        this.extra = extra;
        this.forced = forced;
    }

    @Override
    public void run() {
        try {
            ScheduleConfig config = ScheduleConfig.getInstance();
            if (!forced && config.getDelay(tag, config.getFrequency(tag), config.getWindow(tag)) > 0) {
                Logger2.logDebug("JCommon", "collect too often, tag:" + tag);
                collector.onCollectResult(false, extra);
                return;
            }
            BaseCollector.recordBizTime(tag);
            collector.onCollectResult(true, extra);
        } catch (Throwable th) {
            Logger2.logWarnWithCause("JCommon", "collect failed, tag:" + tag, th);
        }
    }
}
