/*
 * Posted by AzureSpeechTranslator.postLog (code 0) and postError (code 1) to hand one message to
 * the session's TranslationListener on the main thread: code 0 as a status line, code 1 as an
 * error.
 */
package com.pelverex.ai.service;

import app.speech.AzureSpeechController;

public final class ViewUpdateTask implements Runnable {
    public final AzureSpeechTranslator session;
    public final String message;
    public final int code;

    public ViewUpdateTask(AzureSpeechTranslator session, String message, int code) {
        this.session = session;
        this.message = message;
        this.code = code;
    }

    @Override
    public void run() {
        // The listener is looked up when the task runs, as TranslationResultTask does; without one
        // the message is dropped. A kind 1 controller keeps its TranslationListener in lock.
        if (session.listener == null) return;
        TranslationListener l = (TranslationListener) ((AzureSpeechController) session.listener.controller).lock;
        if (l == null) return;
        if (code == 0) {
            l.onStatus(message);
        } else {
            l.onError5(message);
        }
    }
}
