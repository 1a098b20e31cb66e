/*
 * State of the smoothing stage of the ECG filter: four 128-slot sample rings, the window and
 * sample counts that set the stage's delays, and the sorted window of recent amplitudes.
 */
package app.signal;

import PostCallbacks.LikeCallback;

public class SignalFilter {
    public int windowSize;
    public int sampleCount;
    public float[] inputBuffer;
    public float[] outputBuffer;
    public float[] workBuffer;
    public float[] scratchBuffer;
    public LikeCallback queue;
}
