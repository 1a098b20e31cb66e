/*
 * Handles a pick in the language list dialog of DialogueTranslationActivity, for the source or the
 * target side as forSource says. A valid pick updates the activity's language, resets the
 * conversation, tells DialogueTranslationForegroundService about the new pair and closes the
 * dialog. An invalid pick only shows a toast and leaves the dialog open.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelverex.ai.service.DialogueTranslationForegroundService;

import speech.locale.VoiceLocaleTable;

public final class LanguageItemClickListener implements AdapterView.OnItemClickListener {
    public final String[] languages;
    public final boolean forSource;
    public final DialogueTranslationActivity activity;
    public final AlertDialog dialog;

    public LanguageItemClickListener(DialogueTranslationActivity activity, String[] strArr, boolean z, AlertDialog iVar) {
        this.activity = activity;
        this.languages = strArr;
        this.forSource = z;
        this.dialog = iVar;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        DialogueTranslationActivity dialogueTranslationActivity = this.activity;
        // i is the clicked row, so the list must show exactly the entries of languages, in the
        // same order.
        String str = this.languages[i];
        boolean z = this.forSource;
        // The pick is compared with the other side. For example, choosing "en" as source while the
        // target is already "en" is rejected, so the two sides never match.
        String str2 = z ? dialogueTranslationActivity.targetLanguage : dialogueTranslationActivity.sourceLanguage;
        if (str.equals(str2)) {
            Toast.makeText(dialogueTranslationActivity, "两种语言不能相同", Toast.LENGTH_SHORT).show();
        } else if (VoiceLocaleTable.specialCodes.contains(str)) {
            Toast.makeText(dialogueTranslationActivity, "该语言暂不支持实时翻译，请换一种语言", Toast.LENGTH_SHORT).show();
        } else {
            if (z) {
                dialogueTranslationActivity.sourceLanguage = str;
            } else {
                dialogueTranslationActivity.targetLanguage = str;
            }
            // Listening stops and old messages and texts are cleared before the labels and the
            // service change, so nothing from the old pair stays on screen.
            dialogueTranslationActivity.stopSpeaking();
            dialogueTranslationActivity.pendingQueue.clear();
            TextView textView = dialogueTranslationActivity.sourceTextView;
            if (textView != null) {
                textView.setText("");
            }
            TextView textView2 = dialogueTranslationActivity.targetTextView;
            if (textView2 != null) {
                textView2.setText("");
            }
            dialogueTranslationActivity.updateLanguageLabels();
            // Both languages are read back after the assignment, so the service receives the full
            // new pair and not only the changed side.
            String str3 = dialogueTranslationActivity.sourceLanguage;
            String str4 = dialogueTranslationActivity.targetLanguage;
            Intent intent = new Intent(dialogueTranslationActivity, DialogueTranslationForegroundService.class);
            intent.setAction("com.pelverex.ai.action.dt.UPDATE_LANGUAGE");
            intent.putExtra("source_language", str3);
            intent.putExtra("target_language", str4);
            DialogueTranslationForegroundService.startForegroundCompat(dialogueTranslationActivity, intent);
            this.dialog.dismiss();
        }
    }
}
