/*
 * Callback that receives either produced text or an error message.
 */
package com.pelverex.ai.service;

public interface PlaybackCallback2 {
    void onError(String error);

    void onText(String text);
}
