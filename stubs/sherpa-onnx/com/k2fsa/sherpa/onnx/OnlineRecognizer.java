/*
 * Stand-in for sherpa-onnx's OnlineRecognizer (not served by any registry here): the on-device
 * speech engine and its models are not available, so this recognizer recognizes nothing. It takes
 * its configuration and hands out streams that nothing is ever decoded from.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OnlineRecognizer {
    private final OnlineRecognizerConfig config;

    public OnlineRecognizer(AssetManager assetManager, OnlineRecognizerConfig config) {
        this.config = config;
    }

    public OnlineStream createStream(String hotwords) {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return false;
    }

    public void decode(OnlineStream stream) {
    }

    public boolean isEndpoint(OnlineStream stream) {
        return false;
    }

    public void reset(OnlineStream stream) {
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        return new OnlineRecognizerResult("");
    }

    public void release() {
    }
}
