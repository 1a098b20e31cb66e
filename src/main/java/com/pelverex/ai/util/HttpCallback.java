/*
 * Receives the outcome of GetJsonTask: onText gets the response text, and onPartialText gets an
 * error message.
 */
package com.pelverex.ai.util;

public interface HttpCallback {
    void onPartialText(String text);

    void onText(String text);
}
