/*
 * Receives PostJsonTask results; a JSONException thrown from onText is caught and reported through
 * onPartialText.
 */
package com.pelverex.ai.util;

import org.json.JSONException;

public interface JsonCallback {
    void onPartialText(String text);

    void onText(String text) throws JSONException;
}
