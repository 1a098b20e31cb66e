/*
 * Callback pair that delivers thumbnail bytes or an error message.
 */
package com.pelverex.ai.service;

public interface ShareThumbnailCallback {
    void onThumbnailReady(byte[] thumbBytes);
    void onError(String error);
}
