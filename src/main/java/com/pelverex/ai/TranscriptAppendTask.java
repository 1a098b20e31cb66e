/*
 * Appends a line of text to one of DialogueTranslationActivity's transcript views (type 0 the
 * source text, any other type the target text), each a rolling log of at most ten lines. Both type
 * branches run the same steps. An empty view takes the text as it is. A view with fewer than ten
 * lines gets a newline and the text added. A view with ten or more lines is cut to its last nine
 * lines before the text is appended. Nothing happens if the view is null.
 */
package com.pelverex.ai;

import android.widget.TextView;

public final class TranscriptAppendTask implements Runnable {
    public final int type;
    public final DialogueTranslationActivity activity;
    public final String text;

    public TranscriptAppendTask(DialogueTranslationActivity dialogueTranslationActivity, String str, int i) {
        this.type = i;
        this.activity = dialogueTranslationActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        String str = this.text;
        DialogueTranslationActivity dialogueTranslationActivity = this.activity;
        switch (type) {
            case 0:
                TextView textView = dialogueTranslationActivity.sourceTextView;
                if (textView != null) {
                    String charSequence = textView.getText().toString();
                    if (!charSequence.isEmpty()) {
                        // Splits on line feeds only; trailing empty lines are discarded by
                        // String.split, so they do not count toward the limit.
                        String[] split = charSequence.split("\\n");
                        // Keep only the last 9 lines before appending the new one
                        if (split.length >= 10) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = split.length - 9; i < split.length; i++) {
                                if (i >= 0) {
                                    sb.append(split[i]).append("\n");
                                }
                            }
                            str = sb.toString() + str;
                        } else {
                            // Below ten lines nothing is dropped; for example, 4 existing lines
                            // plus the new text give 5.
                            str = charSequence + "\n" + str;
                        }
                    }
                    dialogueTranslationActivity.sourceTextView.setText(str);
                    return;
                }
                return;
            default:
                TextView textView2 = dialogueTranslationActivity.targetTextView;
                if (textView2 != null) {
                    String charSequence2 = textView2.getText().toString();
                    if (!charSequence2.isEmpty()) {
                        String[] split2 = charSequence2.split("\\n");
                        // Same trimming rule as type 0: ten or more lines are cut to the last nine
                        // before the new text is appended.
                        if (split2.length >= 10) {
                            StringBuilder sb2 = new StringBuilder();
                            for (int i2 = split2.length - 9; i2 < split2.length; i2++) {
                                if (i2 >= 0) {
                                    sb2.append(split2[i2]).append("\n");
                                }
                            }
                            str = sb2.toString() + str;
                        } else {
                            str = charSequence2 + "\n" + str;
                        }
                    }
                    dialogueTranslationActivity.targetTextView.setText(str);
                    return;
                }
                return;
        }
    }
}
