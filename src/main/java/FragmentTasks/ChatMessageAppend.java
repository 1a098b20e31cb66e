/*
 * A main-thread task with two roles. Built with a RecorderActivity (kind 0) it waits for a newly
 * saved recording to show up in the recorder's file list: each run reloads the list and, shortly
 * after, lets BackgroundTask kind 0 look for the file by its timestamp (which posts this task again
 * while the file is missing); after MAX_ATTEMPTS runs the "file not found" dialog (RecorderTask2
 * mode 0) is shown instead. Built with kind 5 and a VoiceTrainingActivity it animates the three
 * rings around the microphone while recording: tick counts the frames and direction says whether
 * the rings are growing.
 */
package FragmentTasks;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelverex.ai.BackgroundTask;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderTask2;
import com.pelverex.ai.VoiceTrainingActivity;

public class ChatMessageAppend implements Runnable {
    private static final int MAX_ATTEMPTS = 6;
    private static final long FRAME_MS = 50L;
    private static final int FRAMES_PER_SWING = 20;

    public final int kind;
    public final Object target;
    public final boolean[] direction;
    public final int[] counter;
    public final String originalName;

    public ChatMessageAppend(RecorderActivity activity, int[] retryCount, String originalName) {
        this.kind = 0;
        this.target = activity;
        this.counter = retryCount;
        this.originalName = originalName;
        this.direction = null;
    }

    public ChatMessageAppend(int kind, Object target, boolean[] direction, int[] tick) {
        this.kind = kind;
        this.target = target;
        this.direction = direction;
        this.counter = tick;
        this.originalName = null;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                checkRecording();
                return;
            default:
                animateRings();
                return;
        }
    }

    private void checkRecording() {
        RecorderActivity activity = (RecorderActivity) target;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        counter[0]++;
        if (counter[0] > MAX_ATTEMPTS) {
            activity.runOnUiThread(new RecorderTask2(this, 0));
            return;
        }
        activity.loadFileList();
        // 列表加载需要一点时间，之后再按时间戳查找；没找到时 BackgroundTask 隔 3 秒再把本任务发一次
        new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(this, originalName, counter, 3000, 0), 2000L);
    }

    private void animateRings() {
        VoiceTrainingActivity activity = (VoiceTrainingActivity) target;
        if (!activity.isRecording) {
            resetRing(activity.ring1);
            resetRing(activity.ring2);
            resetRing(activity.ring3);
            return;
        }
        int tick = counter[0];
        if (tick >= FRAMES_PER_SWING) {
            direction[0] = !direction[0];
            tick = 0;
        }
        counter[0] = tick + 1;
        float progress = (float) counter[0] / FRAMES_PER_SWING;
        if (!direction[0]) {
            progress = 1f - progress;
        }
        // 三个圆环错开放大，越外层越大越淡
        scaleRing(activity.ring1, 1.0f + 0.15f * progress, 0.8f - 0.3f * progress);
        scaleRing(activity.ring2, 1.15f + 0.2f * progress, 0.6f - 0.3f * progress);
        scaleRing(activity.ring3, 1.3f + 0.25f * progress, 0.4f - 0.25f * progress);
        activity.handler.postDelayed(this, FRAME_MS);
    }

    private static void scaleRing(ImageView ring, float scale, float alpha) {
        if (ring == null) {
            return;
        }
        ring.setScaleX(scale);
        ring.setScaleY(scale);
        ring.setAlpha(Math.max(0f, alpha));
    }

    private static void resetRing(ImageView ring) {
        if (ring != null) {
            ring.setScaleX(1f);
            ring.setScaleY(1f);
            ring.setAlpha(1f);
        }
    }
}
