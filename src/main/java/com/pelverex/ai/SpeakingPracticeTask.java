/*
 * Runnable posted by SpeakingPracticeActivity and its media listeners. Action 0 redraws the
 * messages after playback stopped, 1 to 3 (send, retry and idle-check tasks) run the silence check
 * that may send the buffered speech, and 5 scrolls the chat to its end.
 */
package com.pelverex.ai;

import android.view.View;

public final class SpeakingPracticeTask implements Runnable {
    public final SpeakingPracticeActivity activity;
    public final int action;

    public SpeakingPracticeTask(SpeakingPracticeActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.renderMessages();
                return;
            case 1:
            case 2:
            case 3:
                // flushSpeechInput re-posts sendTask itself while the silence is still too short.
                activity.flushSpeechInput();
                return;
            case 5:
                activity.scrollView.fullScroll(View.FOCUS_DOWN);
                return;
            default:
                return;
        }
    }
}
