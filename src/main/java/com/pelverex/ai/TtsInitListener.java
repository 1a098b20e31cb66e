/*
 * Completes text-to-speech setup for ImageRecognitionActivity. On success it sets the activity's
 * ttsReady flag, applies normal rate and pitch, and attaches a TtsProgressListener. On any other
 * status it only logs the code, so ttsReady keeps whatever value it had.
 */
package com.pelverex.ai;

import android.speech.tts.TextToSpeech;
import android.util.Log;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final ImageRecognitionActivity activity;

    public TtsInitListener(ImageRecognitionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            this.activity.ttsReady = true;
            Log.d("ImageRecognitionActivity", "语音合成初始化成功");
            this.activity.tts.setSpeechRate(1.0f);
            this.activity.tts.setPitch(1.0f);
            this.activity.tts.setOnUtteranceProgressListener(new TtsProgressListener(this, 0));
            return;
        }
        Log.e("ImageRecognitionActivity", "语音合成初始化失败，状态码: " + status);
    }
}
