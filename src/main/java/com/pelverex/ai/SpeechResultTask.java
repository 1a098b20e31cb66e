/*
 * Runs one speech-recognition event for the speaking practice screen, chosen by action code. Code
 * 0 appends a recognized segment to the buffer. Code 1 reports an error. Any other code shows a
 * live preview. Segments and previews both restart a 1.5-second timer on the activity's main
 * handler. The buffered speech is only sent when that timer fires with no newer result.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.os.SystemClock;

public final class SpeechResultTask implements Runnable {
    public final int action;
    public final SpeakingPracticeCallback host;
    public final String text;
    public SpeechResultTask(SpeakingPracticeCallback host, String text, int action) {
        this.action = action;
        this.host = host;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        SpeakingPracticeCallback host = this.host; switch (action) {
            case 0:
                // 流式语音识别：即时预览，真正发送需要连续静音
                SpeakingPracticeActivity activity0 = host.activity;
                // Results that arrive while a reply is pending or recognition is paused are
                // dropped, not buffered.
                if (activity0.awaitingReply || activity0.recognizerPaused) return;
                String partial = text.trim();
                if (partial.isEmpty()) {
                    activity0.setStatus("没听清，再说一次？");
                } else {
                    StringBuilder buffer = activity0.speechBuffer;
                    if (buffer.length() > 0) {
                        // Segments are joined by single spaces; buffer "hello" plus segment
                        // "world" becomes "hello world".
                        buffer.append(' ');
                    }
                    buffer.append(partial);
                    // Zero means no speech yet, so only the first non-empty segment of a turn
                    // records its time.
                    if (activity0.firstSpeechTime == 0) {
                        activity0.firstSpeechTime = SystemClock.elapsedRealtime();
                    }
                    String preview = "继续听…停顿 1.5 秒后发送";
                    activity0.setStatus(preview);
                    android.os.Handler handler = activity0.mainHandler;
                    // Canceling the retry and any pending send, then posting a new send, restarts
                    // the silence window. Each new segment pushes the send 1.5 seconds past the
                    // latest result.
                    handler.removeCallbacks(activity0.retryTask);
                    Runnable sendTask = activity0.sendTask;
                    handler.removeCallbacks(sendTask);
                    long idleDelay = 1500L;
                    handler.postDelayed(sendTask, idleDelay);
                }
                break;
            case 1: {
                SpeakingPracticeActivity activity = host.activity;
                // A lost connection is reported differently from a recognition error: listening
                // stops and a resume flag is set, so a later tap can continue.
                if (!com.pelverex.ai.util.AppUtils.isNetworkAvailable(activity)) {
                    activity.pendingNetworkResume = true;
                    com.pelverex.ai.util.AppUtils.ensureNetworkConnected(activity);
                    activity.setStatus("网络未连接，请联网后轻触继续");
                    activity.listening = false;
                    return;
                }
                // Any other error shows its text after a "recognition failed" prefix, and
                // listening is left as it was.
                String error = "识别失败：" + text;
                int defaultMode = SpeakingPracticeActivity.DEFAULT_MODE;
                activity.setStatus(error);
                break; }
            default:
                // 流式语音识别：即时预览，真正发送需要连续静音
                String preview2;
                // An empty preview shows a "listening" message instead of a blank status.
                if (text.isEmpty()) {
                    preview2 = "正在听…";
                } else {
                    preview2 = text;
                }
                int defaultMode2 = SpeakingPracticeActivity.DEFAULT_MODE;
                SpeakingPracticeActivity activity = host.activity;
                activity.setStatus(preview2);
                // A preview only postpones the send when it holds non-blank text and something is
                // already buffered. Blank previews, or speech before the first segment, never
                // start or delay the timer.
                if (!text.trim().isEmpty() && activity.speechBuffer.length() > 0) {
                    android.os.Handler handler = activity.mainHandler;
                    Runnable sendTask = activity.sendTask;
                    handler.removeCallbacks(sendTask);
                    long idleDelay = 1500L;
                    handler.postDelayed(sendTask, idleDelay);
                }
                break;
        }
    }
}
