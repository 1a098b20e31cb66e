/*
 * Callback contract for playback start, progress and completion, with completion also giving the
 * audio file path.
 */
package com.pelverex.ai.service;

public interface PlaybackCallback {

    void onComplete(String playbackId, String audioFilePath);
    void onProgress(String playbackId);
    void onStart(String playbackId);

}
