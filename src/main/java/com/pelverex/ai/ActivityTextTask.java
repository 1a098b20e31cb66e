/*
 * Delivers an AI-advice outcome to AiDiagnosisActivity on its UI thread: mode 1 renders the advice
 * text, mode 0 shows the failure message.
 */
package com.pelverex.ai;

public class ActivityTextTask implements Runnable {
    public final AiDiagnosisActivity activity;
    public final String text;
    public final int mode;

    public ActivityTextTask(AiDiagnosisActivity activity, String text, int mode) {
        this.activity = activity;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        switch (mode) {
            case 1:
                activity.renderAdvice(text);
                return;
            default:
                activity.showError(text);
                return;
        }
    }
}
