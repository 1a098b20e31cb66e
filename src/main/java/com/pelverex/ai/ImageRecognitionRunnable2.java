/*
 * Runs on behalf of a TTS progress listener and reaches the image recognition activity through the
 * listener's owner, which must be a TtsInitListener or the cast throws. Type 0 drains the queued
 * speech, and any other type sends the activity back to home.
 */
package com.pelverex.ai;

public final class ImageRecognitionRunnable2 implements Runnable {
    public final int type;
    public final TtsProgressListener listener;

    public ImageRecognitionRunnable2(TtsProgressListener listener, int type) {
        this.type = type;
        this.listener = listener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TtsProgressListener progressListener = this.listener;
        switch (this.type) {
            case 0:
                ImageRecognitionActivity speakingActivity = ((TtsInitListener) progressListener.owner).activity;
                speakingActivity.drainSpeechQueue();
                break;
            default:
                ImageRecognitionActivity finishedActivity = ((TtsInitListener) progressListener.owner).activity;
                finishedActivity.returnToGlasses();
                break;
        }
    }
}
