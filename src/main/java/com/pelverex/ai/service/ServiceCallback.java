/*
 * Result of a service request: onSuccess with the data (ignored unless overridden), or onError
 * with a message.
 */
package com.pelverex.ai.service;

public interface ServiceCallback {
    default void onSuccess(Object data) {
    }

    void onError(String error);
}
