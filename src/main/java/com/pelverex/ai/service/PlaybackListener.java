/*
 * Callback interface for the start, progress, result, error and finish events of an operation.
 */
package com.pelverex.ai.service;

import java.util.HashMap;

public interface PlaybackListener {
    void onFinished();
    void onStarted();
    void onError(String message);
    void onProgress(String progress);
    void onResult(HashMap result);
}
