/*
 * Posted to the UI thread when the health detector reports a urine strip: opens
 * UrineAnalyzerActivity for the selected person. flag is set for a "start" frame, and the new
 * screen then shows its self-check dialog (SHOW_SELF_CHECK_DIALOG).
 */
package tasks;

import android.content.Intent;
import android.widget.Toast;

import com.pelverex.ai.HealthDetectorActivity;
import com.pelverex.ai.UrineAnalyzerActivity;

public final class FlagTask implements Runnable {
    public final HealthDetectorActivity activity;
    public final boolean flag;
    public final int kind;

    public FlagTask(HealthDetectorActivity activity, boolean flag, int kind) {
        this.activity = activity;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Toast.makeText(activity, "检测到尿液试纸，开始跳转...", Toast.LENGTH_SHORT).show();
        Intent intent = activity.buildPersonIntent(UrineAnalyzerActivity.class);
        intent.putExtra("SHOW_SELF_CHECK_DIALOG", flag);
        activity.startActivity(intent);
    }
}
