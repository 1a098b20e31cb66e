/*
 * Drives the home-page voice conversation as a small state machine over state, stateReason and
 * stateClickable, using mainHandler for every delayed step. Speech capture goes through one static
 * SpeechRecognitionService, which startEngine creates lazily and releaseEngine frees. speak
 * switches to speaking and arms a watchdog, so onSpeechDone runs even if no finish callback
 * arrives. Six LoopTask instances carry the delayed steps. The listening flag gates most
 * transitions, and setPageVisible only ever turns it off.
 */
package com.pelverex.ai.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ChannelManager;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.VoiceWakeGuard;

import app.dispatch2.DispatchRunnable;

public final class HomeVoiceLoop {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final float volume = 0.8f;

    /**
     * Static, so one engine is shared by every instance until releaseEngine clears it.
     */
    public static SpeechRecognitionService engine;
    // 0 hidden, 1 paused, 2 listening, 3 thinking, 4 speaking, 5 idle
    public int state = 0;
    /**
     * Used with state 1 as the pause reason: startEngine sets 2 when the model is not ready and 3
     * when there is no context, onSpeechDone sets 4 in backoff, and resumeListening sets 5.
     */
    public int stateReason = 0;
    public boolean stateClickable = false;

    public boolean pageVisible;
    public boolean voiceWanted;
    public boolean pending;
    public boolean listening;
    public boolean lastVoiceWanted;

    /**
     * Incremented on every speak call, so each request handle gets its own id.
     */
    public int requestCounter;
    /**
     * Caps the silence follow-ups counted by the kind-1 task at two.
     */
    public int promptCount;

    /**
     * While true, setState ignores every pause reason except 4, and speak does not record
     * lastText.
     */
    public boolean networkBackoff;

    /**
     * Reset to false whenever a new engine is built; the kind-0 task sets it once its 60-second
     * delay runs out.
     */
    public boolean engineReady;

    public static HomeVoiceLoop instance;

    public final SpeechQueue speechQueue = new SpeechQueue();

    /**
     * Each task runs the LoopTask branch for its kind: 0 marks the engine ready, 1 counts a
     * silence follow-up, 2 ends speaking, 3 frees an idle engine, 4 starts the engine, 5 ends
     * network backoff.
     */
    public final LoopTask engineTimeout = new LoopTask(this, 0);
    public final LoopTask restartTask = new LoopTask(this, 1);
    public final LoopTask promptTimeout = new LoopTask(this, 2);
    public final LoopTask idleReturn = new LoopTask(this, 3);
    public final LoopTask stopTask = new LoopTask(this, 4);
    public final LoopTask backoffEnd = new LoopTask(this, 5);

    public final void releaseEngine(String reason) {
        // Both pending tasks are cancelled first, so neither fires against an engine that is being
        // freed.
        mainHandler.removeCallbacks(this.idleReturn);
        mainHandler.removeCallbacks(this.engineTimeout);
        if(HomeVoiceLoop.engine == null) return;

        Log.i("HomeVoiceLoop", "释放语音引擎（" + reason + "）");
        HomeVoiceLoop.engine.release();
        HomeVoiceLoop.engine = null;
    }

    public final void resumeListening() {
        if(!this.listening) return;

        // Pushes speechQueue.nextAllowedTime 1200 ms past now before listening resumes.
        this.speechQueue.nextAllowedTime = SystemClock.elapsedRealtime() + 1200L;
        // Without an engine, startEngine builds one and starts recognition itself.
        if(HomeVoiceLoop.engine == null) {
            this.startEngine();
            return;
        }

        this.updateState(1, 5, false);
        HomeVoiceLoop.engine.startRecognition();
    }

    public final void resetState() {
        this.updateState(0, 0, false);
    }

    public final void schedulePromptTimeout(String text) {
        Handler handler = HomeVoiceLoop.mainHandler;
        handler.removeCallbacks(this.promptTimeout);
        // The delay is 250 ms per character plus 2 s, never under 6 s: 10 characters give 4500, so
        // 6000 is used, while 40 characters give 12000.
        handler.postDelayed(this.promptTimeout, Math.max(6000L, ((long)(text == null ? 0 : text.length()) * 250L + 2000L)));
    }

    public final void cancelEngine() {
        mainHandler.removeCallbacks(this.engineTimeout);
        if(HomeVoiceLoop.engine == null) return;

        if(!HomeVoiceLoop.engine.recognitionActive.get()) return;

        HomeVoiceLoop.engine.stopCapture();
    }

    public final DispatchRunnable speak(String text) {
        int requestId = ++this.requestCounter;
        DispatchRunnable handle = new DispatchRunnable(requestId, 21, this);
        // Any pending restart and any running capture are stopped, so no capture runs while in the
        // speaking state.
        mainHandler.removeCallbacks(this.restartTask);
        this.cancelEngine();
        if(!this.listening) {
            this.updateState(4, 0, false);
            this.schedulePromptTimeout(text);
            return handle;
        }

        if(this.networkBackoff) {
            this.updateState(4, 0, false);
            this.schedulePromptTimeout(text);
            return handle;
        }

        // Recorded only when listening and not in backoff; every branch still enters speaking and
        // arms the watchdog.
        this.speechQueue.lastText = text == null ? "" : text;
        this.updateState(4, 0, false);
        this.schedulePromptTimeout(text);
        return handle;
    }

    public final void startEngine() {
        Context context;
        App app = App.getInstance();
        if(app == null) {
            context = null;
        }
        else {
            context = app.getApplicationContext();
        }

        // Without a context no engine can be built, so the loop pauses with reason 3 and marks
        // itself clickable.
        if(context == null) {
            this.setState(3, true);
            return;
        }

        if(HomeVoiceLoop.engine == null) {
            HomeVoiceLoop.engine = new SpeechRecognitionService(context, this.volume);
            HomeVoiceLoop.engine.resultListener = new ChannelManager(this, 5);
            this.engineReady = false;
        }

        // Shows paused reason 2 while the model is not ready, before the 60-second task is armed,
        // as setState's cancelEngine removes that task; recognition is still started below.
        if(!SpeechRecognitionService.isModelReady(context) && !this.engineReady) {
            this.setState(2, false);
        }

        Handler handler = HomeVoiceLoop.mainHandler;
        LoopTask timeout = this.engineTimeout;
        handler.removeCallbacks(timeout);
        // The 60-second task is armed only for an engine that is not yet ready; after it fires,
        // later starts skip the timer.
        if(!this.engineReady) {
            handler.postDelayed(timeout, 60000L);
        }

        HomeVoiceLoop.engine.startRecognition();
    }

    public final void setState(int reason, boolean clickable) {
        // During backoff only the backoff pause (reason 4) may replace the current state.
        if(this.networkBackoff && reason != 4) return;

        mainHandler.removeCallbacks(this.restartTask);
        this.cancelEngine();
        this.updateState(1, reason, clickable);
    }

    public final void setPageVisible(boolean visible) {
        // A call with the value already held does nothing, so each visibility change is handled
        // once.
        if(this.pageVisible == visible) return;

        this.pageVisible = visible;
        if(!visible && this.voiceWanted) {
            this.voiceWanted = false;
            Log.i("HomeVoiceLoop", "离开首页，用户开的那颗开关自动关掉");
        }

        Handler handler = HomeVoiceLoop.mainHandler;
        String cause = "pageVisible=" + visible;
        if(this.lastVoiceWanted != this.voiceWanted) {
            this.lastVoiceWanted = this.voiceWanted;
        }

        if(!this.listening) {
            // When not listening, a speaking state is left alone so it can finish; any other state
            // goes back to hidden.
            if(this.listening || this.state == 4) return;

            this.resetState();
            return;
        }

        this.listening = false;
        Log.i("HomeVoiceLoop", "门 关（" + cause + "）");
        LoopTask idleTask = this.idleReturn;
        handler.removeCallbacks(this.stopTask);
        handler.removeCallbacks(this.backoffEnd);
        handler.removeCallbacks(this.restartTask);
        this.cancelEngine();
        VoiceWakeGuard.getInstance().setMicLeased(false);
        // Speaking keeps its watchdog so onSpeechDone still ends it; every other state is reset to
        // hidden at once.
        if(this.state != 4) {
            handler.removeCallbacks(this.promptTimeout);
            this.resetState();
        }

        // The engine is freed later only when voiceWanted is off: idleReturn runs after 60 s and
        // releases it if the loop is still not listening and is hidden or idle.
        if(this.voiceWanted) return;

        handler.removeCallbacks(idleTask);
        handler.postDelayed(idleTask, 60000L);
    }

    public final void updateState(int newState, int reason, boolean clickable) {
        // An identical triple is ignored, so a repeated transition is neither applied nor logged
        // twice.
        if(this.state == newState && this.stateReason == reason && this.stateClickable == clickable) return;

        this.state = newState;
        this.stateReason = reason;
        this.stateClickable = clickable;
        int current = this.state;
        String stateName = current == 1 ? "PAUSED" : current == 2 ? "LISTENING" : current == 3 ? "THINKING" : current == 4 ? "SPEAKING" : current == 5 ? "IDLE" : "HIDDEN";
        StringBuilder message = new StringBuilder().append("相位 ").append(stateName);
        // The reason and clickable flag are appended to the log only for state 1.
        f_2.x(message, this.state == 1 ? "（原因 " + reason + "，可点=" + clickable + "）" : "", "HomeVoiceLoop");
    }

    public final void onSpeechDone() {
        Handler handler = HomeVoiceLoop.mainHandler;
        // Removing promptTimeout keeps the watchdog from calling this a second time.
        handler.removeCallbacks(this.promptTimeout);
        if(!this.listening) {
            this.resetState();
            return;
        }

        if(this.networkBackoff) {
            // In backoff the loop pauses with reason 4 and reposts backoffEnd, and Math.max keeps
            // the delay from going negative.
            this.setState(4, false);
            LoopTask backoffTask = this.backoffEnd;
            handler.removeCallbacks(backoffTask);
            handler.postDelayed(backoffTask, Math.max(0L, 0 - SystemClock.elapsedRealtime()));
            return;
        }

        this.resumeListening();
    }
}
