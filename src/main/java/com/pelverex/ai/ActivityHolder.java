/*
 * Keeps one DialogueTranslationActivity reference, fixed at construction and never reassigned.
 */
package com.pelverex.ai;

public final class ActivityHolder {
    public final DialogueTranslationActivity activity;

    public ActivityHolder(DialogueTranslationActivity dialogueTranslationActivity) {
        this.activity = dialogueTranslationActivity;
    }
}
