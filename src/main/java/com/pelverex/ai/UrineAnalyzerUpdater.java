/*
 * Runnable that applies one of two UI updates to a UrineAnalyzerActivity, picked by the type given
 * to the constructor. Type 0 shows the message in the info text view. Any other type puts the
 * start button back to its ready state, marks the check status as failed, hides the progress bar
 * and shows the message as a long toast. It touches views directly, so it must run on the main
 * thread.
 */
package com.pelverex.ai;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

public final class UrineAnalyzerUpdater implements Runnable {
    public final int type;
    public final UrineAnalyzerActivity activity;
    public final String message;

    public UrineAnalyzerUpdater(UrineAnalyzerActivity urineAnalyzerActivity, String message, int type) {
        this.type = type;
        this.activity = urineAnalyzerActivity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                String tag = UrineAnalyzerActivity.TAG;
                // The finishing and destroyed checks skip the update once the screen is closing.
                // An empty message leaves the earlier text and its visibility as they were.
                if (!this.activity.isFinishing() && !this.activity.isDestroyed() && this.activity.infoText != null && !this.message.isEmpty()) {
                    this.activity.infoText.setText(this.message);
                    this.activity.infoText.setVisibility(View.VISIBLE);
                    Log.d("UrineAnalyzerActivity", "显示电量: " + this.message);
                    return;
                }
                return;
            default:
                if (this.activity.startButton != null) {
                    this.activity.startButton.setText("开始检测");
                    this.activity.startButton.setBackgroundResource(R.drawable.button_primary);
                    this.activity.startButton.setEnabled(true);
                }
                if (this.activity.checkStatusText != null) {
                    this.activity.checkStatusText.setText("检测状态: 启动失败，请重试");
                }
                if (this.activity.progressBar != null) {
                    this.activity.progressBar.setVisibility(View.GONE);
                }
                Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
