/*
 * Callback contract for recognition errors, final and partial text, and session start and stop
 * notifications.
 */
package com.pelverex.ai.service;

public interface RecognitionCallback {
    void onError(String errorMsg);

    void onFinalResult(String finalText);

    void onPartialResult(String partialText);

    void onStart2();

    void onStop2();

    /** Partial text under its other name. */
    default void onPartialText(String partialText) {
        onPartialResult(partialText);
    }

    /** Final text under its other name. */
    default void onText(String finalText) {
        onFinalResult(finalText);
    }
}
