/*
 * Tracks one utterance for a timeout task and a follow-up ServiceTask. onStart sets finished[0]
 * and cancels the timeout, so the timeout cannot fire once speech has begun. onDone and onError
 * both cancel the timeout and run the follow-up, so it runs whether the speech ended normally or
 * failed. Callbacks for other utterance ids are ignored.
 */
package com.pelverex.ai.view;

import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;

import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.service.ServiceTask;

public final class CallbackUtteranceListener extends UtteranceProgressListener {
    public final boolean[] finished;
    public final Handler handler;
    public final ServiceTask fallback;
    public final MultiTaskRunnable timeoutTask;
    public final String utteranceId;

    public CallbackUtteranceListener(String utteranceId, boolean[] finished, Handler handler, MultiTaskRunnable timeoutTask, ServiceTask fallback) {
        this.utteranceId = utteranceId;
        this.finished = finished;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.fallback = fallback;
    }

    @Override
    public final void onDone(String id) {
        if (this.utteranceId.equals(id)) {
            this.handler.removeCallbacks(this.timeoutTask);
            this.fallback.run();
        }
    }

    @Override
    public final void onError(String id) {
        if (this.utteranceId.equals(id)) {
            this.handler.removeCallbacks(this.timeoutTask);
            this.fallback.run();
        }
    }

    @Override
    public final void onStart(String id) {
        if (this.utteranceId.equals(id)) {
            // finished[0] is shared with the caller, so any holder of the array can see that
            // speech began.
            this.finished[0] = true;
            this.handler.removeCallbacks(this.timeoutTask);
        }
    }
}
