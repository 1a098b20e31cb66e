/*
 * Runnable carrying a text update and its source id. When run, it forwards the text to the
 * translation listener on the owner's controller, tagged "ongoing" or "translation" according to
 * kind.
 */
package com.pelverex.ai.service;

import app.speech.AzureSpeechController;

// 把一段文本转交给当前的 TranslationListener；kind 为 0 时标记为 ongoing，否则为 translation。
public final class StatusDispatchTask implements Runnable {
    public final int kind;          // 0: ongoing, other: translation
    public final com.pelverex.ai.service.AzureSpeechTranslator owner;
    public final String sourceId;
    public final String text;

    public StatusDispatchTask(com.pelverex.ai.service.AzureSpeechTranslator o, String seq, String content, int k) {
        this.owner = o; this.sourceId = seq; this.text = content; this.kind = k;
    }

    @Override
    public void run() {
        // The listener is looked up when the task runs, not at construction. If none is set, the
        // update is dropped.
        TranslationListener l =
                (TranslationListener) ((AzureSpeechController) owner.listener.controller).lock;
        if (l == null) return;
        if (kind == 0) {
            l.onTranslated(sourceId, text, "ongoing");
        } else {
            l.onTranslated(sourceId, text, "translation");
        }
    }
}
