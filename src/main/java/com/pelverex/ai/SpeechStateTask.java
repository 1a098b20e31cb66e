/*
 * Runs one of three UI steps for the interpretation screen, chosen by the action code given at
 * construction. Codes 0 and 1 log that interpretation stopped or started, and both then call
 * refreshInterpretationState on the owner's activity. Any other code scrolls the hint text to its
 * end. The task keeps no state beyond the owner and the code, and it touches views, so it has to
 * run on the UI thread.
 */
package com.pelverex.ai;

import android.util.Log;

public final class SpeechStateTask implements Runnable {
    public final int action;
    public final RoomEventListener owner;

    public SpeechStateTask(RoomEventListener owner, int i) {
        this.action = i;
        this.owner = owner;
    }

    @Override
    public final void run() {
        RoomEventListener roomEventListener = this.owner;
        switch (this.action) {
            case 0:
                Log.d("SimultaneousInterpretationActivity", "同声传译已停止");
                int i = SimultaneousInterpretationActivity.INIT_VALUE;
                roomEventListener.activity.refreshTranslationUi();
                return;
            case 1:
                Log.d("SimultaneousInterpretationActivity", "同声传译已开始");
                int i2 = SimultaneousInterpretationActivity.INIT_VALUE;
                roomEventListener.activity.refreshTranslationUi();
                return;
            default:
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = roomEventListener.activity;
                // Scroll so that the bottom of the last line is visible
                int scrollY = simultaneousInterpretationActivity.hintText.getLayout().getLineTop(simultaneousInterpretationActivity.hintText.getLineCount())
                        - simultaneousInterpretationActivity.hintText.getHeight();
                // The difference is positive only when the text is taller than the view. For
                // example, lines ending at 900 px in a 600 px view scroll to 300, while shorter
                // text leaves the scroll position as it was.
                if (scrollY > 0) {
                    simultaneousInterpretationActivity.hintText.scrollTo(0, scrollY);
                }
                return;
        }
    }
}
