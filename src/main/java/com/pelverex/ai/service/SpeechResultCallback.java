/*
 * Two-method callback: a result object on success, or an error message.
 */
package com.pelverex.ai.service;

public interface SpeechResultCallback {

    void onSuccess(Object result);

    void onError2(String errorMessage);
}
