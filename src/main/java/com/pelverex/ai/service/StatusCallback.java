/*
 * Callback contract delivering status updates, messages and errors as plain strings.
 */
package com.pelverex.ai.service;

public interface StatusCallback {
    void onStatus(String status);

    void onMessage(String message);

    void onError(String error);
}
