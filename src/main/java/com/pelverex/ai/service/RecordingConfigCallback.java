/*
 * Forwards each list of active recording configurations reported by the platform to the voice wake
 * service's onRecordingConfigsChanged. The service it targets is fixed at construction.
 */
package com.pelverex.ai.service;

import android.media.AudioManager;

import java.util.List;

public final class RecordingConfigCallback extends AudioManager.AudioRecordingCallback {
    public final VoiceWakeForegroundService service;

    public RecordingConfigCallback(VoiceWakeForegroundService service) {
        this.service = service;
    }

    @Override
    public final void onRecordingConfigChanged(List list) {
        HybridSpeechRecognitionManager hybridSpeechRecognitionManager = VoiceWakeForegroundService.sSharedRecognizer;
        this.service.onRecordingConfigsChanged(list);
    }
}
