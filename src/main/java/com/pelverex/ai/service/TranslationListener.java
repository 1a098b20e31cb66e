/*
 * Callbacks for a translation session's recognition, translation, errors, connection state and
 * completion; status and task-start callbacks default to doing nothing.
 */
package com.pelverex.ai.service;

public interface TranslationListener {
    void onRecognized(String text);
    void onTranslated(String sourceText, String sourceLang, String translationText);
    void onError5(String message);
    void onConnected2();
    void onDisconnected();
    void onComplete();

    default void onStatus(String status) {}

    default void onTaskStarted(String taskId) {}
}
