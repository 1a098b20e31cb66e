/*
 * Handles four actions on AiDiagnosisActivity, chosen by the action number: 0 closes the screen, 1
 * toggles automatic speaking of the advice, 2 copies the current advice text to the clipboard, and
 * any other value shares it through a chooser. The toggle keeps the activity's autoSpeak flag and
 * the AiAdviceSpeechHelper's speechEnabled flag in step and decides whether the current advice is
 * spoken again or speech stops. Copy and share both read currentAdviceText and show a message
 * instead when it is null or empty.
 */
package com.pelverex.ai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.AiAdviceSpeechHelper;

public final class AiDiagnosisClickListener implements View.OnClickListener {

    public final int action;

    public final AiDiagnosisActivity activity;

    public AiDiagnosisClickListener(AiDiagnosisActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AiDiagnosisActivity activity = this.activity;
        switch (action) {
            case 0:
                int i = AiDiagnosisActivity.NONE;
                activity.finish();
                return;
            // Flips autoSpeak and copies the new value to the helper's speechEnabled under
            // helper.lock. When the helper is null, only the activity flag and the icon change.
            case 1:
                boolean z = activity.autoSpeak;
                z = !z;
                activity.autoSpeak = z;
                AiAdviceSpeechHelper helper = activity.adviceSpeaker;
                if (helper != null) {
                    synchronized (helper.lock) {
                        helper.speechEnabled = z;
                    }
                    // Speech is stopped as soon as the helper is disabled, before the icon is
                    // updated.
                    if (!z) {
                        helper.stopSpeaking();
                    }
                }
                activity.updateToggleIcon();
                // When speaking is now on and there is advice text, the helper's last text is
                // cleared and the same advice is submitted again, so turning the toggle on replays
                // the current result.
                if (activity.autoSpeak && !TextUtils.isEmpty(activity.currentAdviceText)) {
                    AiAdviceSpeechHelper helper2 = activity.adviceSpeaker;
                    if (helper2 != null) {
                        helper2.clearLastText();
                    }
                    String adviceText = activity.currentAdviceText;
                    if (activity.autoSpeak) {
                        AiAdviceSpeechHelper helper3 = activity.adviceSpeaker;
                        if (helper3 != null) {
                            helper3.submitText(adviceText);
                        }
                    }
                } else {
                    AiAdviceSpeechHelper helper4 = activity.adviceSpeaker;
                    if (helper4 != null) {
                        helper4.stopSpeaking();
                    }
                }
                return;
            // Copies the advice as plain text labelled with the diagnosis-result title. An empty
            // text shows a "nothing to copy" message and leaves the clipboard as it was.
            case 2:
                boolean empty = TextUtils.isEmpty(activity.currentAdviceText);
                if (empty) {
                    Toast.makeText(activity, "暂无可复制内容", Toast.LENGTH_SHORT).show();
                } else {
                    ClipboardManager systemService = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // A null clipboard service shows a copy-failed message instead of throwing.
                    if (systemService != null) {
                        String advice = activity.currentAdviceText;
                        ClipData plainText = ClipData.newPlainText("AI问诊结果", advice);
                        systemService.setPrimaryClip(plainText);
                        Toast.makeText(activity, "AI问诊结果已复制", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "复制失败", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            // Every action other than 0, 1 or 2 shares the advice as text/plain through a system
            // chooser. An empty text shows a "nothing to share" message instead.
            default:
                boolean empty2 = TextUtils.isEmpty(activity.currentAdviceText);
                if (empty2) {
                    Toast.makeText(activity, "暂无可分享内容", Toast.LENGTH_SHORT).show();
                } else {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    String content = activity.currentAdviceText;
                    share.putExtra(Intent.EXTRA_TEXT, content);
                    Intent chooser = Intent.createChooser(share, "分享AI问诊结果");
                    activity.startActivity(chooser);
                }
                return;
        }
    }
}
