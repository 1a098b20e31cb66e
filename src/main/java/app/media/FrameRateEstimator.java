/*
 * Two windows of frame intervals, the time of the last frame and the number of frames seen.
 */
package app.media;

public final class FrameRateEstimator {
    public TimestampWindow primaryWindow;
    public TimestampWindow secondaryWindow;
    public long lastFrameTimeNs;
    public int sampleCount;
}
