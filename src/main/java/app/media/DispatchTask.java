/*
 * Runnable whose kind picks one of two unrelated jobs on its target. Kind 0 reports event 26 to
 * the playback controller's analytics and, if the argument is the controller's current one, also
 * queues a Rule on its event dispatcher. Any other kind treats the target as a RecorderCallback
 * and the argument as a file name, updating the activity's download name, start offset and
 * progress display.
 */
package app.media;

import app.dispatch2.MultiCallback;
import app.receiver.ListenerHolder;
import app.receiver.PlaybackController;
import app.speech.Util2;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;

import android.util.Log;

import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;

public final class DispatchTask implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;
    public final long timeUs;

    /**
     * holder becomes target; its expected type depends on kind.
     */
    public DispatchTask(Object holder, Object argument, long timeUs, int kind) {
        this.kind = kind;
        this.target = holder;
        this.argument = argument;
        this.timeUs = timeUs;
    }

    @Override
    public final void run() {
        long timeUs = this.timeUs;
        Object argument = this.argument;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                int sdkInt = Util2.sdkInt;
                PlaybackController playback = ((ListenerHolder) ((MultiCallback) target).secondary).controller;
                AnalyticsCollector analytics = playback.analytics;
                // Event 26 (rendered first frame) with the output and the render time.
                analytics.onRenderedFirstFrame(argument, timeUs);
                // Reference identity, not equals, decides whether the follow-up event is queued.
                if (playback.currentArgument == argument) {
                    playback.listeners.queueEvent(26, Player.Listener::onRenderedFirstFrame);
                    return;
                }
                break;
            default:
                RecorderCallback callback = (RecorderCallback) target;
                int l = RecorderActivity.BASE_VALUE;
                // An empty result after stripping the extension keeps the previous
                // downloadingName.
                String trimmedLine = RecorderActivity.stripAudioExtension((String) argument);
                if (!trimmedLine.isEmpty()) {
                    callback.activity.downloadingName = trimmedLine;
                }
                // In this branch timeUs carries a byte count, as the KB conversion in the log
                // shows: 2048 logs as 2 KB; zero or negative leaves downloadStartOffset unchanged.
                if (timeUs > 0L) {
                    callback.activity.downloadStartOffset = timeUs;
                    Log.d("RecorderActivity", resetPayState.TextTruncator.format(timeUs, "使用设备上报的文件大小: ", " 字节 (") + (timeUs / 1024L) + " KB)");
                }
                // downloadTotal is reset before the progress display is updated, so the view
                // starts at 0.
                callback.activity.downloadTotal = 0L;
                // With no name at all, the progress display is left untouched.
                if (!callback.activity.downloadingName.isEmpty()) {
                    callback.activity.updateDownloadProgress(0, callback.activity.downloadingName, "");
                    return;
                }
        }

    }
}
