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
import app.handle.Handle;
import app.period.MediaPeriodHandle;
import app.receiver.CacheKey;
import app.receiver.ListenerHolder;
import app.receiver.PlaybackController;
import app.speech.Util2;

import device.ble.AnalyticsCollector;
import device.ble.AnalyticsEventTime;
import device.ble.EventConsumer;
import device.ble.ResponseListener;

public final class EventDispatchTask implements Runnable {
    /**
     * Holds the chain to the analytics collector that run dispatches to.
     */
    public final MultiCallback listenerHolder;
    /**
     * Chooses the switch branch in run; any value other than 0 to 5 takes the default branch.
     */
    public final int eventType;

    /**
     * Signature (int, long) selects type 0.
     */
    public EventDispatchTask(MultiCallback holder, int i, long j) {
        this.eventType = 0;
        this.listenerHolder = holder;
    }

    /**
     * Signature (long, int) selects type 6, which run handles in its default branch.
     */
    public EventDispatchTask(MultiCallback holder, long j, int i) {
        this.eventType = 6;
        this.listenerHolder = holder;
    }

    /**
     * Signature (CacheKey, Handle) selects type 5.
     */
    public EventDispatchTask(MultiCallback holder, CacheKey displayLayer, Handle position) {
        this.eventType = 5;
        this.listenerHolder = holder;
    }

    /**
     * Only this constructor takes the type explicitly, so types 1, 2 and 4 are reachable only
     * through it.
     */
    public EventDispatchTask(MultiCallback callback, Object o, int type) {
        this.eventType = type;
        this.listenerHolder = callback;
    }

    /**
     * Signature (String, long, long) selects type 3.
     */
    public EventDispatchTask(MultiCallback holder, String str, long f, long j) {
        this.eventType = 3;
        this.listenerHolder = holder;
    }

    @Override
    public final void run() {
        MultiCallback holder = this.listenerHolder;
        int i = this.eventType;
        switch (i) {
            case 0: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                // The event time is tied to state.period, which is cast to MediaPeriodHandle.
                AnalyticsEventTime eventTime = onelinerCount.generateMediaPeriodEventTime((MediaPeriodHandle) onelinerCount.state.period);
                onelinerCount.dispatchEvent(eventTime, 1018, new EventConsumer(16));
                break;
            }
            case 1: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                AnalyticsEventTime eventTime = onelinerCount.generateEventTime();
                onelinerCount.dispatchEvent(eventTime, 1019, new ResponseListener(0));
                break;
            }
            case 2: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                AnalyticsEventTime eventTime = onelinerCount.generateEventTime();
                onelinerCount.dispatchEvent(eventTime, 1030, new ResponseListener(6));
                break;
            }
            case 3: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                AnalyticsEventTime eventTime = onelinerCount.generateEventTime();
                onelinerCount.dispatchEvent(eventTime, 1016, new EventConsumer(7));
                break;
            }
            case 4: {
                int sdkInt = Util2.sdkInt;
                final PlaybackController onelinerCount2 = ((ListenerHolder) holder.secondary).controller;
                final AnalyticsCollector analyticsListener = onelinerCount2.analytics;
                final AnalyticsEventTime eventTime = analyticsListener.generateEventTime();
                analyticsListener.dispatchEvent(eventTime, 1015, new EventConsumer(5));
                break;
            }
            case 5: {
                int sdkInt = Util2.sdkInt;
                final PlaybackController onelinerCount3 = ((ListenerHolder) holder.secondary).controller;
                final AnalyticsCollector analyticsListener2 = onelinerCount3.analytics;
                final AnalyticsEventTime eventTime = analyticsListener2.generateEventTime();
                analyticsListener2.dispatchEvent(eventTime, 1017, new EventConsumer(4));
                break;
            }
            // Covers type 6 and any other unlisted type with the same period-based event time as
            // type 0.
            default: {
                int sdkInt = Util2.sdkInt;
                AnalyticsCollector onelinerCount = ((ListenerHolder) holder.secondary).controller.analytics;
                final AnalyticsEventTime eventTime = onelinerCount.generateMediaPeriodEventTime((MediaPeriodHandle) onelinerCount.state.period);
                onelinerCount.dispatchEvent(eventTime, 1021, new EventConsumer(21));
                break;
            }
        }
    }
}
