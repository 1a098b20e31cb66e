/*
 * Handles clicks on the vocabulary screen: code 0 closes the activity, and any other code opens an
 * input dialog for adding a word. In that dialog the cancel button gets a
 * DialogDismissClickListener, and the add button gets an ActionClickListener3 that receives the
 * activity, the input field and the dialog, so the word is handled there.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelverex.ai.util.AppUtils;

public final class VocabularyAddClickListener implements View.OnClickListener {
    public final int action;
    public final VocabularyActivity activity;

    public VocabularyAddClickListener(VocabularyActivity vocabularyActivity, int i) {
        this.action = i;
        this.activity = vocabularyActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        VocabularyActivity vocabularyActivity = this.activity;
        switch (i) {
            case 0:
                vocabularyActivity.finish();
                return;
            default:
                // The layout is inflated without a parent and handed to the dialog builder as its
                // whole view.
                View inflate = vocabularyActivity.getLayoutInflater().inflate(R.layout.dialog_input_message, null);
                AlertDialog create = new AlertDialog.Builder(vocabularyActivity).setView(inflate).create();
                TextView textView = (TextView) inflate.findViewById(R.id.dialogTitle);
                TextView textView2 = (TextView) inflate.findViewById(R.id.dialogMessage);
                TextView textView3 = (TextView) inflate.findViewById(R.id.negativeButton);
                TextView textView4 = (TextView) inflate.findViewById(R.id.positiveButton);
                EditText editText = (EditText) inflate.findViewById(R.id.dialogInput);
                textView.setText("添加生词");
                textView2.setText("输入中文会自动译成英文，输入英文会自动译成中文");
                editText.setHint("输入要添加的单词");
                // Input type 1 is InputType.TYPE_CLASS_TEXT.
                editText.setInputType(1);
                textView4.setText("添加");
                textView3.setOnClickListener(new DialogDismissClickListener(create, 9));
                textView4.setOnClickListener(new ActionClickListener3(11, vocabularyActivity, editText, create));
                AppUtils.styleDialogWindow(create, 260);
                create.show();
                // getWindow can return null, so the soft-input mode is guarded. 4 is
                // SOFT_INPUT_STATE_VISIBLE, which together with requestFocus opens the keyboard on
                // the input.
                if (create.getWindow() != null) {
                    create.getWindow().setSoftInputMode(4);
                }
                editText.requestFocus();
                return;
        }
    }
}
