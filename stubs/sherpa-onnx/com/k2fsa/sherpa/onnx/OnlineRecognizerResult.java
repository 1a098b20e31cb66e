/*
 * Stand-in for sherpa-onnx's OnlineRecognizerResult (not served by any registry here): the text
 * decoded so far from a stream; the stand-in recognizer always hands out an empty one.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    private final String text;

    public OnlineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
