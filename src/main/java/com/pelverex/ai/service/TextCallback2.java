/*
 * Receives final, error and partial text; CallbackDispatcher2 picks which method by its kind.
 */
package com.pelverex.ai.service;

public interface TextCallback2 {
    void onResult(String text);

    void onError4(String text);

    void onPartial(String text);
}
