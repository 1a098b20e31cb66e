/*
 * Posted to the UI thread with a recording position reported by the recorder; codes 3 and 4 (the
 * two RecorderCallback kinds) show it as HH:mm:ss on the live recording row of the callback's
 * RecorderActivity.
 */
package task;

import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.RecorderTask;

import java.util.Locale;

public final class ReconnectTask implements Runnable {
    public final RecorderCallback callback;
    public final long positionMs;
    public final int code;

    public ReconnectTask(RecorderCallback callback, long positionMs, int code) {
        this.callback = callback;
        this.positionMs = positionMs;
        this.code = code;
    }

    @Override
    public final void run() {
        RecorderActivity activity = callback.activity;
        long totalSeconds = Math.max(0L, positionMs) / 1000;
        String timeText = String.format(Locale.US, "%02d:%02d:%02d",
                totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
        // Already on the UI thread: RecorderTask action 0 rewrites the live recording row.
        new RecorderTask(activity, timeText, 0).run();
    }
}
