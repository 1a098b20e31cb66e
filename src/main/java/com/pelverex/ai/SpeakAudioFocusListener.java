/*
 * Audio focus listener that only logs each focus-change code under the SpeakDoubleActivity tag; it
 * never pauses or resumes playback.
 */
package com.pelverex.ai;

import android.media.AudioManager;

import com.pelverex.ai.LogHelper;

public final class SpeakAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        LogHelper.logCodeWithPrefix(i, "音频焦点变化: ", "SpeakDoubleActivity");
    }
}
