/*
 * Receives agent responses and room events for the double-speak screen and hands every result to
 * the UI thread. It does this by posting a runnable built from the saved session id, text and
 * dialog. The type code changes only error handling; text and success callbacks always take the
 * same path.
 */
package com.pelverex.ai;

import android.app.AlertDialog;

import org.json.JSONObject;

import com.pelverex.ai.service.ResponseCallback;
import com.pelverex.ai.service.RoomCallback;

public final class SpeakCallback implements ResponseCallback, RoomCallback {

    public final SpeakDoubleActivity activity;
    public final AlertDialog dialog;

    public final int type;
    public final String sessionId;
    public final String text;

    public SpeakCallback(SpeakDoubleActivity speakDoubleActivity, String str, String str2, AlertDialog alertDialog, int i) {
        this.type = i;
        this.activity = speakDoubleActivity;
        this.sessionId = str;
        this.text = str2;
        this.dialog = alertDialog;
    }

    @Override
    public final void onError(String error) {
        // Type 0 errors go to ActionRunnable2 with the full session context. Other types pass only
        // the error string to ErrorLogRunnable, without the session id, text or dialog.
        switch (this.type) {
            case 0:
                this.activity.runOnUiThread(new ActionRunnable2(this, error, this.sessionId, this.text, this.dialog, 6));
                break;
            default:
                this.activity.runOnUiThread(new ErrorLogRunnable(error, 1));
                break;
        }
    }

    @Override
    public final void onText(String text) {
        this.activity.runOnUiThread(new MultiTaskRunnable(this, text, this.sessionId, this.text, this.dialog));
    }

    @Override
    public final void onSuccess(JSONObject agentResponse) {
        // Success reuses ActionRunnable2 with selector 7, while type 0 errors use selector 6.
        this.activity.runOnUiThread(new ActionRunnable2(this, agentResponse, this.sessionId, this.text, this.dialog, 7));
    }
}
