package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.util.HomeVoiceLoop;
import com.pelverex.ai.view.VoiceCommandView;

public class ChannelManager implements TranslationListener2, ChatListener {
    public Object target;
    /**
     * Selects the role: 5 listens to the HomeVoiceLoop recognition engine, 6 takes the
     * ScreenRecorder events for a VoiceCommandView.
     */
    public int kind;

    public ChannelManager(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    // 识别回调（kind 5，HomeVoiceLoop）

    @Override
    public void onPartialResult(String original) {
        if (kind == 5) Log.d("HomeVoiceLoop", "识别中: " + original);
    }

    @Override
    public void onFinalResult(String translation) {
        if (kind != 5) return;
        HomeVoiceLoop loop = (HomeVoiceLoop) target;
        if (!loop.listening) return;
        // An empty result restarts listening; a real one moves the loop to thinking.
        if (translation == null || translation.trim().isEmpty()) {
            restart(loop, 0L);
            return;
        }
        Log.i("HomeVoiceLoop", "识别结果: " + translation);
        loop.updateState(3, 0, false);
    }

    @Override
    public void onError(String error) {
        if (kind != 5) return;
        HomeVoiceLoop loop = (HomeVoiceLoop) target;
        Log.w("HomeVoiceLoop", "识别出错: " + error);
        if (loop.listening) restart(loop, 1000L);
    }

    // The kind-10 task restarts the engine only while the loop is listening and paused (state 1).
    private void restart(HomeVoiceLoop loop, long delay) {
        loop.updateState(1, 5, false);
        HomeVoiceLoop.mainHandler.postDelayed(new TaskDispatcher(this, 10), delay);
    }

    @Override
    public void onReady() {
        if (kind != 5) return;
        HomeVoiceLoop loop = (HomeVoiceLoop) target;
        if (loop.listening) loop.updateState(2, 0, false);
    }

    @Override
    public void onSessionStopped() {
        if (kind == 5) Log.d("HomeVoiceLoop", "识别会话结束");
    }

    // 录像回调（kind 6，VoiceCommandView）

    @Override
    public void onMessage(String jsonData) {
        if (kind == 6) Log.i("DraggableComponent", "录像已开始，保存路径: " + jsonData);
    }

    @Override
    public void onChunk(String text) {
        if (kind != 6) return;
        VoiceCommandView view = (VoiceCommandView) target;
        Log.e("DraggableComponent", "录像出错: " + text);
        view.hintText2.setText(text);
        view.speakVisualFeedback(text);
    }

    @Override
    public void onComplete() {
        if (kind == 6) Log.i("DraggableComponent", "录像已停止");
    }
}
