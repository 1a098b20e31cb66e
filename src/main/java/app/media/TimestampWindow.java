/*
 * Running sum and count of the frame intervals of one window; it is ready once enough intervals
 * are collected to trust their mean.
 */
package app.media;

public final class TimestampWindow {
    public long intervalCount;
    public long intervalSumNs;

    public final boolean isReady() {
        return this.intervalCount >= 15;
    }
}
