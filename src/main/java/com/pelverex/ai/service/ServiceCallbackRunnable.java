/*
 * Delivers the stored text to the listener of the given AzureSpeechRecognizer, chosen by action. 0
 * delivers it as partial text, 1 as final text, and any other value as an error message.
 */
package com.pelverex.ai.service;

// Forwards a recognizer result or error to its listener
public final class ServiceCallbackRunnable implements Runnable {

    public final int action;
    public final AzureSpeechRecognizer callbacks;
    public final String message;

    public ServiceCallbackRunnable(AzureSpeechRecognizer callbacks, String message, int action) {
        this.action = action;
        this.callbacks = callbacks;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                callbacks.listener.onPartialText(message);
                break;
            case 1:
                callbacks.listener.onText(message);
                break;
            default:
                callbacks.listener.onError(message);
                break;
        }
    }
}
