/*
 * Reports an outcome either as a result object to onSuccess or as a message to onError.
 */
package com.pelverex.ai.service;

public interface ResultCallback4 {

    void onSuccess(Object data);

    void onError(String message);
}
