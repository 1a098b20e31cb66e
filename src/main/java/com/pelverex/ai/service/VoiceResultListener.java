/*
 * Callback contract for voice input: partial and final text, errors, status strings and
 * ComponentHolder result data.
 */
package com.pelverex.ai.service;

import L4.ComponentHolder;

public interface VoiceResultListener {
    void onFinalText(String resultData);

    void onPartialText(String resultData);

    void onRecognitionError(String resultData);

    void onResultData(ComponentHolder resultData);

    void onStatusChange(String resultData);
}
