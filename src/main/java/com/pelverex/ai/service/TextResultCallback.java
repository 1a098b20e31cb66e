/*
 * Callback pair that receives either a text result or an error message.
 */
package com.pelverex.ai.service;

public interface TextResultCallback {
    void onResult(String str);

    void onError(String str);
}
