/*
 * Mutable sample state: a 62-slot float array with an index into it, an active flag, and two
 * LikeCallback objects built with 100 and 25.
 */
package app.signal;

import PostCallbacks.LikeCallback;

public final class SampleBuffers {
    public boolean active = true;
    public final LikeCallback primaryQueue = new LikeCallback(100);
    public final LikeCallback secondaryQueue = new LikeCallback(25);
    public final float[] samples;
    public final int capacity;
    public final int sampleCount;
    public int index;

    public SampleBuffers() {
        this.capacity = 25;
        this.sampleCount = 62;
        this.samples = new float[this.sampleCount];
    }
}
