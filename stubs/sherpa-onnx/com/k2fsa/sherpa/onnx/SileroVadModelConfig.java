/*
 * Stand-in for sherpa-onnx's SileroVadModelConfig (not served by any registry here): the Silero
 * voice-activity model file, speech probability threshold, minimum silence and speech durations in
 * seconds, window size in samples and maximum speech duration in seconds.
 */
package com.k2fsa.sherpa.onnx;

public class SileroVadModelConfig {
    private final String model;
    private final float threshold;
    private final float minSilenceDuration;
    private final float minSpeechDuration;
    private final int windowSize;
    private final float maxSpeechDuration;

    public SileroVadModelConfig(String model, float threshold, float minSilenceDuration,
                                float minSpeechDuration, int windowSize, float maxSpeechDuration) {
        this.model = model;
        this.threshold = threshold;
        this.minSilenceDuration = minSilenceDuration;
        this.minSpeechDuration = minSpeechDuration;
        this.windowSize = windowSize;
        this.maxSpeechDuration = maxSpeechDuration;
    }
}
