/*
 * Callback pair for an operation that ends with either an error string or a result string.
 */
package com.pelverex.ai.service;

public interface StringCallback {
    void onError3(String error);

    void onResult2(String result);
}
