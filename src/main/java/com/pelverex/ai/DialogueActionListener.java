/*
 * Click handler for DialogueTranslationActivity in which the action code picks the behaviour.
 * Codes 0 and 1 start and stop recording (unmute and mute the recognition input), code 2 swaps the
 * two languages, and code 3 and any other code trigger speaking for side 0 and side 1.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class DialogueActionListener implements View.OnClickListener {
    public final int action;
    public final DialogueTranslationActivity activity;

    public DialogueActionListener(DialogueTranslationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        DialogueTranslationActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                int marker = DialogueTranslationActivity.INIT_MARKER;
                activity.setInputMuted(false);
                return;
            }
            case 1: {
                int marker = DialogueTranslationActivity.INIT_MARKER;
                activity.setInputMuted(true);
                return;
            }
            // Swapping the languages also drops the current session, the message list and both
            // label texts, then redraws, so no old translation stays under the new language order.
            case 2: {
                String lang = activity.sourceLanguage;
                activity.sourceLanguage = activity.targetLanguage;
                activity.targetLanguage = lang;
                activity.stopSpeaking();
                activity.pendingQueue.clear();
                TextView tvLeft = activity.sourceTextView;
                if (tvLeft != null) tvLeft.setText("");
                TextView tvRight = activity.targetTextView;
                if (tvRight != null) tvRight.setText("");
                activity.updateLanguageLabels();
                Toast.makeText(activity, "已互换语言", Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                int marker = DialogueTranslationActivity.INIT_MARKER;
                // Both speaking buttons pass true; only the side index, 0 or 1, differs.
                activity.startSpeaking(0, true);
                return;
            }
            default: {
                int marker = DialogueTranslationActivity.INIT_MARKER;
                activity.startSpeaking(1, true);
                return;
            }
        }
    }
}
