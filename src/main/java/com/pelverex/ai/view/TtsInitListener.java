/*
 * Init callback for the view's TextToSpeech engine. It sets ttsReady only when the engine started
 * and accepts Chinese, then sets normal speech rate and pitch and the audio attributes.
 */
package com.pelverex.ai.view;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final VoiceCommandView owner;

    public TtsInitListener(VoiceCommandView owner) {
        this.owner = owner;
    }

    @Override
    public final void onInit(int status) {
        VoiceCommandView voiceCommandView = this.owner;
        // Status 0 is TextToSpeech.SUCCESS; any other status leaves ttsReady false.
        if (status == 0) {
            int language = voiceCommandView.tts.setLanguage(Locale.CHINESE);
            // -1 and -2 are LANG_MISSING_DATA and LANG_NOT_SUPPORTED. In both cases the engine is
            // kept but marked not ready, and no rate, pitch or attributes are applied.
            if (language == -1 || language == -2) {
                Log.e("DraggableComponent", "TTS不支持中文");
                voiceCommandView.ttsReady = false;
                return;
            }
            Log.d("DraggableComponent", "TTS初始化成功");
            voiceCommandView.ttsReady = true;
            voiceCommandView.tts.setSpeechRate(1.0f);
            voiceCommandView.tts.setPitch(1.0f);
            voiceCommandView.tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(2).setContentType(1).build());
            return;
        }
        Log.e("DraggableComponent", "TTS初始化失败");
        voiceCommandView.ttsReady = false;
    }
}
