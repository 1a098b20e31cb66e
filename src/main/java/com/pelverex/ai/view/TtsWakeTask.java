/*
 * Runnable that sends one spoken reply down a speech path chosen by mode. Modes 0, 2 and 4 speak
 * straight through speakAzureTts. Modes 1 and 5 try synthesizeLocally first and pass in a new task
 * of mode 2 or 0 as the fallback, so a failed local attempt still ends in speakAzureTts. Mode 3
 * speaks a visual-mode answer. Every other mode uses the system TextToSpeech engine under an 800
 * ms watch, with Azure as the fallback. The userStopped checks keep a reply from starting after
 * the user has halted playback.
 */
package com.pelverex.ai.view;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelverex.ai.CallbackRunnable;

public final class TtsWakeTask implements Runnable {
    public final int mode;
    public final String text;
    public final VoiceCommandView owner;

    public TtsWakeTask(VoiceCommandView owner, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.speakAzureTts(this.text);
                return;
            case 1: {
                VoiceCommandView view = this.owner;
                String reply = this.text;
                if (view.userStopped) {
                    VoiceCommandView.resetTtsFlags();
                    return;
                } else {
                    // The fallback task carries the same reply text, so a failed local synthesis
                    // speaks the same words through Azure (mode 2 here, mode 0 in case 5).
                    view.synthesizeLocally(reply, new TtsWakeTask(view, reply, 2));
                    return;
                }
            }
            case 2:
                this.owner.speakAzureTts(this.text);
                return;
            case 3: {
                VoiceCommandView view = this.owner;
                // The chat reply can arrive after visual mode has ended. In that case it is
                // dropped without speaking and without touching the status text.
                if (!view.visualMode) {
                    Log.d("DraggableComponent", "[VisualMode] Chat回调时视觉模式已退出，跳过");
                    return;
                }
                view.speakText(this.text);
                view.onVisualTimeout();
                view.statusText.setText("说小跃小跃后继续提问...");
                return;
            }
            case 4:
                this.owner.speakAzureTts(this.text);
                return;
            case 5: {
                VoiceCommandView view = this.owner;
                String reply = this.text;
                if (view.userStopped) {
                    VoiceCommandView.resetTtsFlags();
                    return;
                } else {
                    view.synthesizeLocally(reply, new TtsWakeTask(view, reply, 0));
                    return;
                }
            }
            default: {
                VoiceCommandView view = this.owner;
                String reply = this.text;
                if (view.userStopped) {
                    Log.d("DraggableComponent", "SCO就绪前用户已停止播报，取消本次播放");
                    VoiceCommandView.resetTtsFlags();
                    return;
                }
                // The timestamp makes the id unique, so SystemTtsListener ignores callbacks that
                // belong to any other utterance on the shared engine.
                String utteranceId = "tts_wake_reply_" + System.currentTimeMillis();
                // One-element arrays let the listener, the timeout task and the catch block below
                // read and change the same flags.
                boolean[] started = {false};
                boolean[] fallbackActive = {false};
                Handler handler = new Handler(Looper.getMainLooper());
                CallbackRunnable timeoutTask = new CallbackRunnable(view, started, fallbackActive, reply);
                // The listener and the timeout are both set up before speak is called, so an early
                // onStart or onError can already cancel the timeout.
                view.tts.setOnUtteranceProgressListener(new SystemTtsListener(view, utteranceId, started, handler, timeoutTask, fallbackActive, reply));
                // If onStart or onError has not removed this task within 800 ms, timeoutTask runs
                // with the same shared flags and reply.
                handler.postDelayed(timeoutTask, 800);
                try {
                    // Queue mode 0 is TextToSpeech.QUEUE_FLUSH, so anything still queued on the
                    // engine is dropped in favour of this reply.
                    view.tts.speak(reply, 0, null, utteranceId);
                    Log.d("DraggableComponent", "系统TTS唤醒反馈已入队，等待onStart确认播放");
                    return;
                } catch (Exception e) {
                    Log.e("DraggableComponent", "系统TTS调用失败: " + e.getMessage());
                    // If speak throws, the timeout is cancelled and any volume boost is undone.
                    // fallbackActive is then set, so a late onStart stops the Azure stream, and
                    // finally the reply is spoken through Azure.
                    handler.removeCallbacks(timeoutTask);
                    if (view.ttsVolumeBoosted >= 0) {
                        view.restoreTtsVolume();
                    }
                    fallbackActive[0] = true;
                    view.speakAzureTts(reply);
                    return;
                }
            }
        }
    }
}
