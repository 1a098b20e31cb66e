/*
 * Stand-in for sherpa-onnx's VadModelConfig (not served by any registry here): the Silero model
 * settings, sample rate, thread count, execution provider and debug flag of a voice-activity
 * detector.
 */
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    private final SileroVadModelConfig sileroVadModelConfig;
    private final int sampleRate;
    private final int numThreads;
    private final String provider;
    private final boolean debug;

    public VadModelConfig(SileroVadModelConfig sileroVadModelConfig, int sampleRate, int numThreads,
                          String provider, boolean debug) {
        this.sileroVadModelConfig = sileroVadModelConfig;
        this.sampleRate = sampleRate;
        this.numThreads = numThreads;
        this.provider = provider;
        this.debug = debug;
    }
}
