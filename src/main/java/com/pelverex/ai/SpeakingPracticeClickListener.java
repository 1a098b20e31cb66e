/*
 * Click handler for the speaking practice screen. Mode 0 flips the translation display, mode 1
 * closes the screen, and any other mode starts listening.
 */
package com.pelverex.ai;

import android.view.View;

/** 口语练习页点击监听（mode = 0 译文开关；mode = 1 返回；其他 开始聆听）。 */
public final class SpeakingPracticeClickListener implements View.OnClickListener {

    public final int mode;
    public final SpeakingPracticeActivity activity;

    public SpeakingPracticeClickListener(SpeakingPracticeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(android.view.View v) {
        switch (mode) {
            case 0:
                // The new value is saved to the speaking_pref preferences before re-rendering, so
                // later visits keep it. The toggle label is updated only when the view exists.
                activity.showTranslation = !activity.showTranslation;
                activity.getSharedPreferences("speaking_pref", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("show_translation", activity.showTranslation).apply();
                if (activity.translationToggle != null) {
                    activity.translationToggle.setText(activity.showTranslation ? "译文 开" : "译文 关");
                }
                activity.renderMessages();
                break;
            case 1:
                activity.finish();
                break;
            default:
                // The listening flag stops a second listening session from starting while one is
                // active.
                if (!activity.listening) activity.startListening();
                break;
        }
    }
}
