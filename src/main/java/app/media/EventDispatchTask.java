/*
 * Runnable that reports one playback event to the AnalyticsCollector reached through the holder.
 * Each constructor fixes eventType by its signature alone, and run maps that type to an event id
 * and an event consumer. The collector is found as holder.secondary, cast to ListenerHolder, then
 * its controller's analytics, so secondary must hold a ListenerHolder or run fails with
 * ClassCastException. Types 0 and 6 stamp the event with the current media period's time; the
 * other types use the collector's plain event time.
 */
package app.media;

import app.dispatch2.MultiCallback;
import app.receiver.ListenerHolder;
import app.receiver.PlaybackController;
import app.speech.Util2;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

public final class EventDispatchTask implements Runnable {
    /**
     * Holds the chain to the analytics collector that run dispatches to.
     */
    public final MultiCallback listenerHolder;
    /**
     * Chooses the switch branch in run; any value other than 0 to 5 takes the default branch.
     */
    public final int eventType;
    /** The event's arguments, as the constructor got them. */
    public Object arg;
    public Object arg2;
    public long time1;
    public long time2;
    public int count;

    /**
     * Signature (int, long) selects type 0.
     */
    public EventDispatchTask(MultiCallback holder, int i, long j) {
        this.eventType = 0;
        this.listenerHolder = holder;
        this.count = i;
        this.time1 = j;
    }

    /**
     * Signature (long, int) selects type 6, which run handles in its default branch.
     */
    public EventDispatchTask(MultiCallback holder, long j, int i) {
        this.eventType = 6;
        this.listenerHolder = holder;
        this.time1 = j;
        this.count = i;
    }

    /**
     * Signature (Format, DecoderReuseEvaluation) selects type 5.
     */
    public EventDispatchTask(MultiCallback holder, Format format, DecoderReuseEvaluation evaluation) {
        this.eventType = 5;
        this.listenerHolder = holder;
        this.arg = format;
        this.arg2 = evaluation;
    }

    /**
     * Only this constructor takes the type explicitly, so types 1, 2 and 4 are reachable only
     * through it.
     */
    public EventDispatchTask(MultiCallback callback, Object o, int type) {
        this.eventType = type;
        this.listenerHolder = callback;
        this.arg = o;
    }

    /**
     * Signature (String, long, long) selects type 3.
     */
    public EventDispatchTask(MultiCallback holder, String str, long f, long j) {
        this.eventType = 3;
        this.listenerHolder = holder;
        this.arg = str;
        this.time1 = f;
        this.time2 = j;
    }

    @Override
    public final void run() {
        MultiCallback holder = this.listenerHolder;
        int i = this.eventType;
        // Each call on the collector stamps the event time and reports the event id to its
        // listeners; 1018 and 1021 are stamped with the playing media period's time.
        switch (i) {
            case 0: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                onelinerCount.onDroppedFrames(count, time1);  // 1018
                break;
            }
            case 1: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                onelinerCount.onVideoDecoderReleased((String) arg);  // 1019
                break;
            }
            case 2: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                onelinerCount.onVideoCodecError((Exception) arg);  // 1030
                break;
            }
            case 3: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                onelinerCount.onVideoDecoderInitialized((String) arg, time1, time2);  // 1016
                break;
            }
            case 4: {
                int sdkInt = Util2.sdkInt;
                final PlaybackController onelinerCount2 = ((ListenerHolder) holder.secondary).controller;
                final AnalyticsCollector analyticsListener = onelinerCount2.analytics;
                analyticsListener.onVideoEnabled((DecoderCounters) arg);  // 1015
                break;
            }
            case 5: {
                int sdkInt = Util2.sdkInt;
                final PlaybackController onelinerCount3 = ((ListenerHolder) holder.secondary).controller;
                final AnalyticsCollector analyticsListener2 = onelinerCount3.analytics;
                analyticsListener2.onVideoInputFormatChanged((Format) arg, (DecoderReuseEvaluation) arg2);  // 1017
                break;
            }
            // Covers type 6 and any other unlisted type with the same period-based event time as
            // type 0.
            default: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                onelinerCount.onVideoFrameProcessingOffset(time1, count);  // 1021
                break;
            }
        }
    }
}
