/*
 * Callback interface that receives a text value, either final or partial.
 */
package com.pelverex.ai.service;

public interface TextCallback {
    void onText(String savedPath);
    void onPartialText(String savedPath);
}
