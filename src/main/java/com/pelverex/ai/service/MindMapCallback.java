/*
 * Told the outcome of a mind-map request: onFailure2 gets the mind-map JSON, onResult the error
 * text.
 */
package com.pelverex.ai.service;

public interface MindMapCallback {
    void onResult(String error);

    void onFailure2(String json);
}
