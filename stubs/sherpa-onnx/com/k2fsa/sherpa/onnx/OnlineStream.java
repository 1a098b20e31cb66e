/*
 * Stand-in for sherpa-onnx's OnlineStream (not served by any registry here): the audio stream of
 * one recognition; with no speech engine it holds nothing to free.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineStream {
    OnlineStream() {
    }

    public void acceptWaveform(float[] samples, int sampleRate) {
    }

    public void inputFinished() {
    }

    public void release() {
    }
}
