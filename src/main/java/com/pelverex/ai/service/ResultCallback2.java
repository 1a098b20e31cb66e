/*
 * Two-part callback: onResult delivers a text and a topic, and onFinished signals the end.
 */
package com.pelverex.ai.service;

public interface ResultCallback2 {
    void onFinished();
    
    void onResult(String text, String topic);
}
