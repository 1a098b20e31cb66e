/*
 * Stand-in for sherpa-onnx's Vad (not served by any registry here): the voice-activity detector's
 * model is not available, so this detector detects nothing; it only takes its configuration and
 * can be released.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class Vad {
    private final VadModelConfig config;

    public Vad(AssetManager assetManager, VadModelConfig config) {
        this.config = config;
    }

    public void release() {
    }
}
