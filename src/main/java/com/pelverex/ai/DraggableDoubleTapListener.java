/*
 * Handles a double tap by stopping the app-wide VoiceCommandView's voice output when something is
 * playing. It returns true, consuming the tap, only when the view exists and either has a current
 * state, is speaking through a ready TextToSpeech, or holds a MediaPlayer. In every other case it
 * returns false, so the tap is left unconsumed.
 */
package com.pelverex.ai;

import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelverex.ai.service.App;
import com.pelverex.ai.view.VoiceCommandView;

public final class DraggableDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        VoiceCommandView draggableComponent = App.getInstance().getDraggableComponent();
        if (draggableComponent == null) {
            return false;
        }
        if (draggableComponent.currentState != null) {
            draggableComponent.stopVoiceOutput();
            return true;
        }
        TextToSpeech textToSpeech = draggableComponent.tts;
        if (textToSpeech != null && draggableComponent.ttsReady && textToSpeech.isSpeaking()) {
            draggableComponent.stopVoiceOutput();
            return true;
        }
        if (draggableComponent.mediaPlayer == null) {
            return false;
        }
        draggableComponent.stopVoiceOutput();
        return true;
    }
}
