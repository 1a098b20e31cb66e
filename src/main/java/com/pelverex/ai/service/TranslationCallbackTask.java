/*
 * Carries one recognition message to SpeechRecognitionService's resultListener as a Runnable,
 * choosing the callback by mode.
 */
package com.pelverex.ai.service;

/**
 * 识别结果回调任务
 */
public final class TranslationCallbackTask implements Runnable {
    public final SpeechRecognitionService owner;
    public final String message;
    public final int mode; // 0=onError, 1=onFinalResult, 其它=onPartialResult

    public TranslationCallbackTask(SpeechRecognitionService owner, String message, int mode) {
        this.owner = owner;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 0 reports an error, 1 a final result, and every other value a partial result.
        // resultListener is read when run executes, not at construction.
        switch (mode) {
            case 0:
                owner.resultListener.onError(message);
                break;
            case 1:
                owner.resultListener.onFinalResult(message);
                break;
            default:
                owner.resultListener.onPartialResult(message);
                break;
        }
    }
}
