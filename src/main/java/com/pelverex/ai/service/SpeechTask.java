/*
 * Runnable posted to the owner's mainHandler: kind 0 calls listener.onStop2, kind 1 calls
 * onStart2, and any other kind calls destroy. listener is dereferenced when the task runs, while
 * callers only check it for null when posting.
 */
package com.pelverex.ai.service;

import androidx.recyclerview.widget.TextHelpers;

public final class SpeechTask implements Runnable {
    public final int kind;
    public final AzureSpeechRecognizer owner;

    public SpeechTask(AzureSpeechRecognizer ownerObj, int kindParam) {
        this.kind = kindParam;
        this.owner = ownerObj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.listener.onStop2();
                return;
            case 1:
                this.owner.listener.onStart2();
                return;
            default:
                try {
                    // destroy failures are caught and reported, so they do not propagate out of
                    // run on the handler's thread.
                    this.owner.destroy();
                } catch (Exception e) {
                    TextHelpers.m(e,
                            new StringBuilder("释放识别引擎失败: "), "VoiceInput");
                }
        }
    }
}
