/*
 * Delivers a photo-translation outcome to PhotoTranslateActivity through the callback's activity.
 * Kind 0 reports a failure message, and any other kind shows, speaks and stores a result given as
 * JSON or plain text.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class PhotoTranslateTask implements Runnable {
    public final int kind;
    public final PhotoTranslateCallback callback;
    public final String text;

    public PhotoTranslateTask(PhotoTranslateCallback photoTranslateCallback, String str, int i) {
        this.kind = i;
        this.callback = photoTranslateCallback;
        this.text = str;
    }

    @Override
    public final void run() {
        String str;
        switch (this.kind) {
            case 0:
                PhotoTranslateCallback photoTranslateCallback = this.callback;
                String errMsg = this.text;
                Log.e("PhotoTranslateActivity", "\u62cd\u7167\u7ffb\u8bd1\u8bc6\u522b\u5931\u8d25: " + errMsg);
                PhotoTranslateActivity photoTranslateActivity = photoTranslateCallback.activity;
                TextView textView = photoTranslateActivity.statusTextView;
                // The status view may be null, so it is updated only when present, but the long
                // toast is always shown.
                if (textView != null) {
                    textView.setText("\u7ffb\u8bd1\u5931\u8d25");
                }
                Toast.makeText(photoTranslateActivity, "\u56fe\u7247\u7ffb\u8bd1\u5931\u8d25: " + errMsg, Toast.LENGTH_LONG).show();
                return;
            default:
                PhotoTranslateCallback photoTranslateCallback2 = this.callback;
                String translateResultJson = this.text;
                // A null result changes nothing on screen and leaves pendingText as it was.
                if (translateResultJson != null) {
                    // A result that is not JSON is shown as the original text
                    String str2 = translateResultJson;
                    try {
                        JSONObject jSONObject = new JSONObject(translateResultJson);
                        // optString falls back to an empty string for a missing key. For example,
                        // {"original_text":"hi"} shows and speaks "hi" and leaves pendingText
                        // empty, while "{}" only clears pendingText.
                        String optString = jSONObject.optString("original_text", "");
                        str = jSONObject.optString("translated_text", "");
                        str2 = optString;
                    } catch (Exception e) {
                        androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("\u62cd\u7167\u7ffb\u8bd1\u7ed3\u679c\u975eJSON\uff0c\u6309\u539f\u6587\u5c55\u793a: "), "PhotoTranslateActivity");
                        str = "";
                    }
                    if (str2 != null && !str2.isEmpty()) {
                        PhotoTranslateActivity photoTranslateActivity2 = photoTranslateCallback2.activity;
                        photoTranslateActivity2.recognizedTextView.setText(str2);
                        photoTranslateActivity2.speakText(str2, photoTranslateActivity2.languageCode);
                        // pendingText receives the translation, or an empty string, after the
                        // original has been shown and passed to speakText with the activity's
                        // languageCode.
                        photoTranslateActivity2.pendingText = str != null && !str.isEmpty() ? str : "";
                        return;
                    }
                    photoTranslateCallback2.activity.pendingText = "";
                    return;
                }
                return;
        }
    }
}
