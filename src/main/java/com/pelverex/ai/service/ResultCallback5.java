/*
 * Result of a background request: onSuccess with the data, or onError with a message.
 */
package com.pelverex.ai.service;

public interface ResultCallback5 {
    void onSuccess(Object data);

    void onError(String error);
}
