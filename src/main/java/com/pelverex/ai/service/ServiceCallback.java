/*
 * Result of a service request: onSuccess with the data (ignored unless overridden), or onError
 * with a message. A ResultCallback5, the type that CallbackDispatcher kinds 19 and 20 hand results
 * to.
 */
package com.pelverex.ai.service;

public interface ServiceCallback extends ResultCallback5 {
    @Override
    default void onSuccess(Object data) {
    }

    void onError(String error);
}
