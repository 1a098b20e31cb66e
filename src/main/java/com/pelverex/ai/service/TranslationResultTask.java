/*
 * Posted by TranslationEventHandler to hand one Azure translation result to the session's
 * TranslationListener on the main thread: kind 0 an interim result ("ongoing"), kind 1 a final
 * one ("translation").
 */
package com.pelverex.ai.service;

import app.speech.AzureSpeechController;

public final class TranslationResultTask implements Runnable {
    public final AzureSpeechTranslator session;
    public final String text;
    public final String translation;
    public final int kind;

    public TranslationResultTask(AzureSpeechTranslator session, String text, String translation, int kind) {
        this.session = session;
        this.text = text;
        this.translation = translation;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The listener is looked up when the task runs, as StatusDispatchTask does; without one
        // the result is dropped.
        if (session.listener == null) return;
        TranslationListener l =
                (TranslationListener) ((AzureSpeechController) session.listener.controller).lock;
        if (l == null) return;
        l.onTranslated(text, translation, kind == 0 ? "ongoing" : "translation");
    }
}
