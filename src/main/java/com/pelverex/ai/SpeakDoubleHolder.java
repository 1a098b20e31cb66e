/*
 * Forwards connection and room lifecycle events to SpeakDoubleActivity by posting one runnable per
 * event with runOnUiThread, so each event's handling runs on the activity's UI thread rather than
 * the calling thread. State changes become a SpeakDoubleStateRunnable tagged with a code: 0
 * connecting, 1 connected, 2 cancelled, 3 timeout, 4 ready. Text and errors carry their string
 * inside a dispatch runnable.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.ConnectionCallback;
import com.pelverex.ai.service.RoomCallback;

public final class SpeakDoubleHolder implements ConnectionCallback, RoomCallback {
    /**
     * Set once at construction and read only by onError, where it picks between two error paths.
     */
    public final int kind;
    public final SpeakDoubleActivity activity;

    public SpeakDoubleHolder(SpeakDoubleActivity speakDoubleActivity, int i) {
        this.kind = i;
        this.activity = speakDoubleActivity;
    }

    @Override // com.pelverex.ai.service.ConnectionCallback
    public void onCancelled() {
        this.activity.runOnUiThread(new SpeakDoubleRunnable2(this, 2));
    }

    @Override // com.pelverex.ai.service.ConnectionCallback
    public void onConnected3() {
        this.activity.runOnUiThread(new SpeakDoubleRunnable2(this, 1));
    }

    @Override // com.pelverex.ai.service.RoomCallback
    public void onConnecting() {
        this.activity.runOnUiThread(new SpeakDoubleRunnable2(this, 0));
    }

    @Override // com.pelverex.ai.service.RoomCallback
    public final void onError(String str) {
        // Kind 0 sends the error through this holder as code 7, the same runnable type onText uses
        // with code 8. Any other kind posts a MessageDispatchRunnable that gets the message but
        // not this holder.
        switch (this.kind) {
            case 0:
                this.activity.runOnUiThread(new DispatchRunnable3(this, 7, str));
                return;
            default:
                this.activity.runOnUiThread(new ErrorLogRunnable(str, 2));
                return;
        }
    }

    @Override // com.pelverex.ai.service.RoomCallback
    public void onReady() {
        this.activity.runOnUiThread(new SpeakDoubleRunnable2(this, 4));
    }

    @Override // com.pelverex.ai.service.RoomCallback
    public void onText(String str) {
        this.activity.runOnUiThread(new DispatchRunnable3(this, 8, str));
    }

    @Override // com.pelverex.ai.service.ConnectionCallback
    public void onTimeout() {
        this.activity.runOnUiThread(new SpeakDoubleRunnable2(this, 3));
    }

}
