/*
 * Receives image recognition and speech synthesis events for the image recognition screen.
 * Results, failures and audio bytes are posted to the activity's UI thread as tasks, while start
 * and synthesis errors are only logged.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.service.TextCallback2;

import logging.AppLogger;

public final class ImageRecognitionCallback implements TextCallback2, ShareThumbnailCallback {
    public final ImageRecognitionActivity activity;

    public ImageRecognitionCallback(final ImageRecognitionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final String s) {
        AppLogger.logConcat("图像识别开始: ", s, "ImageRecognitionActivity");
    }

    @Override
    public void onPartial(final String s) {
        // The recognizer reports the start through onResult, the text through onPartial and a
        // failure through onError4 (CallbackDispatcher2's kinds 1, 2 and 0); mode 1 shows and
        // speaks the text, mode 0 the failure, both through runOnUiThread.
        this.activity.runOnUiThread((Runnable)new ImageRecognitionTask(this, s, 1));
    }

    @Override
    public void onError4(final String s) {
        this.activity.runOnUiThread((Runnable)new ImageRecognitionTask(this, s, 0));
    }

    @Override
    public void onError(final String s) {
        com.baidu.mapapi.map.f_2.v("Azure TTS合成失败: ", s, "ImageRecognitionActivity");
    }

    @Override
    public void onThumbnailReady(final byte[] array) {
        // Audio bytes go to TaskRunnable kind 19 on the UI thread.
        this.activity.runOnUiThread((Runnable)new TaskRunnable(this, 19, array));
    }
}
