/*
 * Callbacks for a recognition session: partial and final text, errors, readiness and session stop.
 */
package com.pelverex.ai.service;

public interface TranslationListener2 {
    void onPartialResult(String original);
    void onFinalResult(String translation);
    void onError(String error);
    void onReady();
    void onSessionStopped();
}
