/*
 * Owner of the player's analytics collector, to which media-period queue updates are posted
 * (TaskRunnable op 0).
 */
package app.receiver;

import com.google.android.exoplayer2.analytics.AnalyticsCollector;

public class ActivityHolder {
    public AnalyticsCollector collector;

    public ActivityHolder(AnalyticsCollector collector) {
        this.collector = collector;
    }
}
