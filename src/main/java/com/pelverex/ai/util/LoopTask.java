/*
 * Runs one of six delayed steps of a HomeVoiceLoop when mainHandler fires it; kind selects the
 * step. Each branch first rechecks the loop's flags and state, so a task that fires after the loop
 * has moved on does nothing.
 */
package com.pelverex.ai.util;

import android.os.SystemClock;
import android.util.Log;

public final class LoopTask implements Runnable {
    // Selects which scheduled action of the loop this task performs
    public final int kind;
    public final HomeVoiceLoop loop;

    public LoopTask(HomeVoiceLoop loop, int kind) {
        this.kind = kind;
        this.loop = loop;
    }

    @Override
    public final void run() {
        HomeVoiceLoop target = this.loop;
        switch(this.kind) {
            case 0: {
                target.engineReady = true;
                // Readiness becomes clickable only if the loop still shows paused with reason 2,
                // the pause that startEngine sets while the model is not ready.
                if(target.state != 1) return;

                if(target.stateReason != 2) return;

                target.stateClickable = true;
                return;
            }
            case 1: {
                if(!target.listening) return;

                if(target.state != 2) return;

                // At most two follow-ups: a call that finds promptCount already at 2 returns
                // without logging.
                if(target.promptCount >= 2) return;

                ++target.promptCount;
                Log.i("HomeVoiceLoop", "静默 10 秒没出声，主动接一句（第 " + target.promptCount + " 次）");
                return;
            }
            case 2: {
                Log.w("HomeVoiceLoop", "SPEAKING 看门狗到点，没等到 TTS 的念完回调，自己回到收听");
                // Fired by the delay from schedulePromptTimeout; it ends speaking as though the
                // speech had finished.
                target.onSpeechDone();
                return;
            }
            case 3: {
                if(target.listening) return;

                // Frees the engine only when not listening and the state is hidden (0) or idle
                // (5).
                if(target.state != 0) {
                    if(target.state != 5) return;
                }

                target.releaseEngine("闲置 60 秒");
                return;
            }
            case 4: {
                if(!target.listening) return;

                // The engine is not started while thinking or speaking.
                if(target.state == 3) return;

                if(target.state == 4) return;

                target.startEngine();
                return;
            }
        }

        // Kind 5 falls through the switch to here, and it acts only while listening and still in
        // network backoff.
        if(!target.listening) return;

        if(!target.networkBackoff) return;

        long now = SystemClock.elapsedRealtime();
        long remaining = 0 - now;
        // If time remains, the task reposts itself for that long instead of ending the backoff.
        if(remaining > 0) {
            HomeVoiceLoop.mainHandler.postDelayed(target.backoffEnd, remaining);
            return;
        }

        target.networkBackoff = false;
        Log.i("HomeVoiceLoop", "网络退避结束，恢复收听");
        target.resumeListening();
    }
}
