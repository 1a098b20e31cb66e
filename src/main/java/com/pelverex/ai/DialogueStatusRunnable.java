/*
 * Shows a connection status line on the DialogueTranslationActivity owned by a
 * DialogueSocketListener. Type 0 reports joining the room, and any other value reports that the
 * connection closed.
 */
package com.pelverex.ai;

public final class DialogueStatusRunnable implements Runnable {
    public final int type;

    public final DialogueSocketListener owner;

    public DialogueStatusRunnable(DialogueSocketListener dialogueSocketListener, int i) {
        this.type = i;
        this.owner = dialogueSocketListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DialogueSocketListener dialogueSocketListener = this.owner;
        switch (this.type) {
            case 0:
                DialogueTranslationActivity dialogueTranslationActivity = dialogueSocketListener.activity;
                int i = DialogueTranslationActivity.DEFAULT_TAB;
                dialogueTranslationActivity.updateChatInfo("已连接到房间");
                break;
            // Every code other than 0 falls here, so an unknown code shows the disconnected text,
            // never the connected one.
            default:
                DialogueTranslationActivity dialogueTranslationActivity2 = dialogueSocketListener.activity;
                int i2 = DialogueTranslationActivity.DEFAULT_TAB;
                dialogueTranslationActivity2.updateChatInfo("连接已断开");
                break;
        }
    }
}
