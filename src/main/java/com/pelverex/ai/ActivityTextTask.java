/*
 * Delivers an AI-advice outcome to AiDiagnosisActivity on its UI thread: mode 1 renders the advice
 * text, mode 0 shows the failure message. Mode 25 (built with a KetoneUricAcidActivity) shows the
 * device's battery text in that screen's title.
 */
package com.pelverex.ai;

public class ActivityTextTask implements Runnable {
    public final AiDiagnosisActivity activity;
    public final String text;
    public final int mode;
    public final KetoneUricAcidActivity ketoneActivity;

    public ActivityTextTask(AiDiagnosisActivity activity, String text, int mode) {
        this.activity = activity;
        this.text = text;
        this.mode = mode;
        this.ketoneActivity = null;
    }

    public ActivityTextTask(KetoneUricAcidActivity activity, int mode, String text) {
        this.activity = null;
        this.ketoneActivity = activity;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 25) {
            if (!ketoneActivity.isFinishing() && !ketoneActivity.isDestroyed() && ketoneActivity.titleText != null) {
                ketoneActivity.titleText.setText(text);
            }
            return;
        }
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
