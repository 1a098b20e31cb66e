/*
 * Runnable for SpeechRecognitionService's model loading and listener notices, choosing the step by
 * kind: 0 = retry a failed load, 1 = load the model (background thread), 2 = session stopped,
 * 3 = start a recognition deferred while loading, 4 = ready.
 */
package com.pelverex.ai.service;

public final class SherpaInitTask implements Runnable {
    public final SpeechRecognitionService owner;
    public final int kind;

    public SherpaInitTask(SpeechRecognitionService owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Posted on the main handler 30 s after an IO failure; the load itself may download,
                // so it runs on its own thread again.
                if (owner.initFailed) {
                    owner.initFailed = false;
                    new Thread(new SherpaInitTask(owner, 1)).start();
                }
                break;
            case 1:
                owner.initRecognizer();
                // An IO failure keeps modelLoading true for the retry; any other outcome ends loading.
                if (!owner.initFailed) {
                    owner.modelLoading = false;
                }
                if (owner.recognizer != null && owner.pendingStart) {
                    owner.pendingStart = false;
                    owner.mainHandler.post(new SherpaInitTask(owner, 3));
                }
                break;
            case 2: {
                TranslationListener2 listener = owner.resultListener;
                if (listener != null) {
                    listener.onSessionStopped();
                }
                break;
            }
            case 3:
                owner.startRecognition();
                break;
            case 4: {
                TranslationListener2 listener = owner.resultListener;
                if (listener != null) {
                    listener.onReady();
                }
                break;
            }
            default:
                break;
        }
    }
}
