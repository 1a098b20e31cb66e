/*
 * Handles a click in one of three ways, chosen by the kind that each constructor sets. Kinds 0 and
 * 1 pass the click, together with the stored AlertDialog, App, CallAudioManager and three strings,
 * to App's accept or reject handler. Kind 2 closes a dialog and saves a word in the activity's
 * vocabulary store. The fields owner, extra and context mean different things for each kind, so
 * onClick casts them back to the types that the matching constructor stored.
 */
package com.pelverex.ai.service;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.Toast;

import app.media2.PositionedInput;

import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.model.VocabularyItem;

public final class VocabularyAddClickListener implements View.OnClickListener {
    public final int kind;
    public final ContextWrapper context;
    public final Object owner;
    public final String word;
    public final String pronunciation;
    public final String meaning;
    public final Object extra;

    public VocabularyAddClickListener(DialogueTranslationActivity dialogueTranslationActivity, androidx.appcompat.app.AlertDialog dialog, String word, String pronunciation, String meaning, String translation) {
        this.kind = 2;
        this.context = dialogueTranslationActivity;
        this.owner = dialog;
        this.word = word;
        this.pronunciation = pronunciation;
        this.meaning = meaning;
        this.extra = translation;
    }

    /**
     * Differs from the next constructor only in the order of its parameters and in setting kind 0.
     * Kind 0 makes onClick call the accept handler instead of the reject handler.
     */
    public VocabularyAddClickListener(App app, String str, CallAudioManager callAudioManager, AlertDialog alertDialog, String str2, String str3) {
        this.kind = 0;
        this.context = app;
        this.word = str;
        this.owner = callAudioManager;
        this.extra = alertDialog;
        this.pronunciation = str2;
        this.meaning = str3;
    }

    public VocabularyAddClickListener(App app, CallAudioManager callAudioManager, AlertDialog alertDialog, String str, String str2, String str3) {
        this.kind = 1;
        this.context = app;
        this.owner = callAudioManager;
        this.extra = alertDialog;
        this.word = str;
        this.pronunciation = str2;
        this.meaning = str3;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                App.onAcceptInvitationClicked((AlertDialog) this.extra, view, (App) this.context, (CallAudioManager) this.owner, this.word, this.pronunciation, this.meaning);
                break;
            case 1:
                App.onRejectInvitationClicked((AlertDialog) this.extra, view, (App) this.context, (CallAudioManager) this.owner, this.word, this.pronunciation, this.meaning);
                break;
            default:
                DialogueTranslationActivity dialogueTranslationActivity = (DialogueTranslationActivity) this.context;
                androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) this.owner;
                // The dialog is dismissed before the store is checked, so it closes even when
                // vocabularyStore is null and nothing is saved.
                dialog.dismiss();
                if (dialogueTranslationActivity.vocabularyStore != null) {
                    // One timestamp serves as both the first constructor argument and the creation
                    // time. It is also handed to the PositionedInput used for the server call.
                    long jCurrentTimeMillis = System.currentTimeMillis();
                    VocabularyItem vocabularyItem = new VocabularyItem(jCurrentTimeMillis, this.word, this.pronunciation, this.meaning, (String) this.extra, jCurrentTimeMillis);
                    // When add returns false, the word is treated as already present and the
                    // second toast is shown. Only a successful local add refreshes the activity
                    // and sends HexUtil.submitTranslation.
                    if (dialogueTranslationActivity.vocabularyStore.addItem(vocabularyItem)) {
                        Toast.makeText(dialogueTranslationActivity, "已加入生词本", Toast.LENGTH_SHORT).show();
                        dialogueTranslationActivity.refreshHistory();
                        String str = this.word;
                        // Only the meaning and the translation pass through localeDisplayName; the
                        // word itself is sent as it is.
                        String strG = DialogueTranslationActivity.localeDisplayName(this.meaning);
                        String strG2 = DialogueTranslationActivity.localeDisplayName((String) this.extra);
                        PositionedInput positionedInput = new PositionedInput(dialogueTranslationActivity, jCurrentTimeMillis, 5);
                        HexUtil.submitTranslation(str, strG, strG2, positionedInput);
                    } else {
                        Toast.makeText(dialogueTranslationActivity, "这个单词已经在生词本里了", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
