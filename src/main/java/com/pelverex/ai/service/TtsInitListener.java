/*
 * Handles the text-to-speech engine's init result for AiAdviceSpeechHelper. It chooses a language,
 * records whether system speech is usable, marks the helper active in every case and replays the
 * last text if speech is enabled.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.TtsProgressListener;

public final class TtsInitListener implements android.speech.tts.TextToSpeech.OnInitListener {
    public final AiAdviceSpeechHelper speechHelper;

    public TtsInitListener(AiAdviceSpeechHelper speechHelper) {
        this.speechHelper = speechHelper;
    }

    @Override
    public final void onInit(int status) {
        // Success alone is not enough; the helper must still hold an engine, or the failure branch
        // runs.
        if (status == android.speech.tts.TextToSpeech.SUCCESS && speechHelper.tts != null) {
            int result = speechHelper.tts.setLanguage(java.util.Locale.CHINESE);
            // Chinese is tried first and the default locale second. useSystemTts is true only if
            // the language finally set is neither missing data nor unsupported.
            if (result == android.speech.tts.TextToSpeech.LANG_MISSING_DATA
                    || result == android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED) {
                result = speechHelper.tts.setLanguage(java.util.Locale.getDefault());
            }
            speechHelper.useSystemTts = result != android.speech.tts.TextToSpeech.LANG_MISSING_DATA
                    && result != android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED;
            // The rate, pitch and progress listener are applied even when the language is
            // unusable.
            speechHelper.tts.setSpeechRate(0.95f);
            speechHelper.tts.setPitch(1.0f);
            speechHelper.tts.setOnUtteranceProgressListener(new TtsProgressListener(speechHelper, 1));
            // ttsActive is set before the replay, so enqueueText sees the helper as ready.
            speechHelper.ttsActive = true;
            if (speechHelper.speechEnabled && !android.text.TextUtils.isEmpty(speechHelper.lastText)) {
                speechHelper.enqueueText(speechHelper.lastText);
            }
        } else {
            Log.w("AiAdviceSpeechHelper", "系统TTS初始化失败，后续改走Azure兜底");
            // Marking the helper active with useSystemTts false still lets the pending text be
            // replayed via the other path.
            speechHelper.useSystemTts = false;
            speechHelper.ttsActive = true;
            if (speechHelper.speechEnabled && !android.text.TextUtils.isEmpty(speechHelper.lastText)) {
                speechHelper.enqueueText(speechHelper.lastText);
            }
        }
    }
}
