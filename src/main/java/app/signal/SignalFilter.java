/*
 * State of the smoothing stage of the ECG filter: four 128-slot sample rings, the input,
 * process and output positions whose spacing sets the stage's delays, and the sorted window of recent amplitudes.
 */
package app.signal;

import PostCallbacks.LikeCallback;

public class SignalFilter {
    public int processIndex;
    public int inputIndex;
    public int outputIndex;
    public float runningSum;
    public int holdCount;
    public float[] averages;
    public float[] residuals;
    public float[] smoothed;
    public float[] weighted;
    public LikeCallback amplitudes;
}
