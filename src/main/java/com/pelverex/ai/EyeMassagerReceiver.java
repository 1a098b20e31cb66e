/*
 * Applies broadcasts to EyeMassagerActivity's state, with mode choosing which broadcast is
 * handled. Mode 0 turns voice-control actions into changes of the temperature index, mode index
 * and power flag, then saves that state and refreshes the status text. Any other mode switches the
 * title between the command prompt and the waiting text on wake-state broadcasts. Each mode checks
 * the intent's action and ignores intents with any other action.
 */
package com.pelverex.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class EyeMassagerReceiver extends BroadcastReceiver {
    public final int mode;

    public final EyeMassagerActivity activity;

    public EyeMassagerReceiver(EyeMassagerActivity activity, int i) {
        super();
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        EyeMassagerActivity activity = this.activity;
        String extra;
        switch (this.mode) {
            case 0:
                if (intent != null && "com.pelverex.ai.ACTION_EYE_MASSAGER_VOICE_CONTROL".equals(intent.getAction())) {
                    extra = intent.getStringExtra("extra_voice_action");
                    if (extra != null && !extra.isEmpty()) {
                        int index;
                        switch (extra) {
                            case "temp_off":
                                // temp_off sets index 3 and leaves power as it was, while the
                                // other fixed temperature actions also switch power on.
                                activity.tempIndex = 3;
                                break;
                            case "mode_next":
                                // A valid index from the broadcast is used as given; a missing
                                // (-1) or out-of-range one advances the current index by one and
                                // wraps, e.g. index 2 with 3 modes becomes 0.
                                index = intent.getIntExtra("extra_voice_state_index", -1);
                                if (index >= 0 && index < activity.modeNames.length) {
                                    activity.modeIndex = index;
                                } else {
                                    index = activity.modeIndex;
                                    String[] modeNames = activity.modeNames;
                                    activity.modeIndex = (index + 1) % modeNames.length;
                                }
                                break;
                            case "temp_both":
                                activity.tempIndex = 2;
                                activity.powerOn = true;
                                break;
                            case "temp_cold":
                                activity.tempIndex = 1;
                                activity.powerOn = true;
                                break;
                            case "power_on":
                                activity.powerOn = true;
                                break;
                            case "power_off":
                                activity.powerOn = false;
                                break;
                            case "music_on":
                            case "music_off":
                                // Music actions change nothing here: they reload the saved state,
                                // refresh the text and return before saveState, so nothing is
                                // written.
                                activity.loadState();
                                activity.updateStatusText();
                                return;
                            case "temp_next":
                                index = intent.getIntExtra("extra_voice_state_index", -1);
                                if (index >= 0 && index < activity.tempNames.length) {
                                    activity.tempIndex = index;
                                } else {
                                    index = activity.tempIndex;
                                    String[] tempNames = activity.tempNames;
                                    activity.tempIndex = (index + 1) % tempNames.length;
                                }

                                activity.powerOn = true;
                                break;
                            case "temp_hot":
                                activity.tempIndex = 0;
                                activity.powerOn = true;
                                break;
                            default:
                                // Unknown actions return without saving or redrawing.
                                return;
                        }

                        // Every handled action except the music ones reaches this point, so the
                        // new state is saved before the text shows it.
                        activity.saveState();
                        activity.updateStatusText();
                    }
                }
                return;
            default:
                if (intent != null && "com.pelverex.ai.ACTION_WAKE_STATE_CHANGED".equals(intent.getAction())) {
                    extra = intent.getStringExtra("wake_state");
                    // The title view is null-checked before use, and any wake_state other than
                    // "awakened", including a missing one, shows the waiting text.
                    if (activity.titleText != null) {
                        if ("awakened".equals(extra)) {
                            activity.titleText.setText("请说出指令");
                        } else {
                            activity.titleText.setText("等待唤醒");
                        }
                    }
                }
        }
    }
}
