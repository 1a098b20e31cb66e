/*
 * Result of an API call (robot, moments, match, chat, profile...): onSuccess with the parsed
 * result, or an error message for the user. Implementations name the error callback onError2 or
 * onError; each default hands over to the other, so one of the two must be overridden.
 */
package com.pelverex.ai.service;

public interface ResultListener {
    void onSuccess(Object result);

    default void onError2(String message) {
        onError(message);
    }

    default void onError(String message) {
        onError2(message);
    }
}
