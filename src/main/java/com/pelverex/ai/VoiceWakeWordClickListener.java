/*
 * Click handler for the wake-word screen: mode 0 closes it, and mode 1 or any other mode opens
 * VoiceTrainingActivity with a fixed wake-word string in the wake_word extra, a different string
 * per branch. The training screen opens on top, so this screen stays in the back stack.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

public final class VoiceWakeWordClickListener implements View.OnClickListener {
    public final int mode;
    public final VoiceWakeWordActivity activity;

    public VoiceWakeWordClickListener(VoiceWakeWordActivity voiceWakeWordActivity, int i10) {
        this.mode = i10;
        this.activity = voiceWakeWordActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VoiceWakeWordActivity voiceWakeWordActivity = this.activity;
        switch (this.mode) {
            case 0:
                voiceWakeWordActivity.finish();
                break;
            case 1: {
                Intent intent = new Intent(voiceWakeWordActivity, VoiceTrainingActivity.class);
                // The extra holds a fixed literal rather than anything the user typed, so each
                // entry always trains its own preset word.
                intent.putExtra("wake_word", "\u5c0f\u8dc3\u5c0f\u8dc3");
                voiceWakeWordActivity.startActivity(intent);
                break;
            }
            default: {
                Intent intent = new Intent(voiceWakeWordActivity, VoiceTrainingActivity.class);
                intent.putExtra("wake_word", "\u5c0fy\u5c0fy");
                voiceWakeWordActivity.startActivity(intent);
                break;
            }
        }
    }
}
