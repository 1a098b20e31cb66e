/*
 * Stand-in for sherpa-onnx's EndpointRule (not served by any registry here): one rule for ending
 * an utterance, whether it needs some non-silence first, the trailing silence in seconds and the
 * minimum utterance length in seconds.
 */
package com.k2fsa.sherpa.onnx;

public class EndpointRule {
    private final boolean mustContainNonSilence;
    private final float minTrailingSilence;
    private final float minUtteranceLength;

    public EndpointRule(boolean mustContainNonSilence, float minTrailingSilence, float minUtteranceLength) {
        this.mustContainNonSilence = mustContainNonSilence;
        this.minTrailingSilence = minTrailingSilence;
        this.minUtteranceLength = minUtteranceLength;
    }
}
