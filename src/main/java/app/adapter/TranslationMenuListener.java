/*
 * Handles the two swipe-menu buttons of a translation-history row. Action 0 copies the source text
 * and the translation, joined by a newline, to the clipboard. Any other action asks for
 * confirmation before deleting, running TaskRunnable code 7 with the item. Both paths first close
 * the row's swipe layout, and both do nothing more when the adapter has no listener. The activity
 * used for the clipboard, toasts and dialogs is taken from that listener.
 */
package app.adapter;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.DialogueSocketListener;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.TaskRunnable;
import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.util.AppUtils;

public final class TranslationMenuListener implements View.OnClickListener {
    public final int actionType;
    public final TranslationHistoryAdapter host;
    public final TranslationViewHolder holder;
    public final TranslationHistoryItem item;

    /**
     * The action type picks the branch in onClick; the holder is kept so its swipe layout can be
     * closed.
     */
    public TranslationMenuListener(TranslationHistoryAdapter translationHistoryAdapter, TranslationViewHolder translationViewHolder, TranslationHistoryItem translationHistoryItem, int i) {
        this.actionType = i;
        this.host = translationHistoryAdapter;
        this.holder = translationViewHolder;
        this.item = translationHistoryItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TranslationHistoryItem translationHistoryItem = this.item;
        TranslationViewHolder translationViewHolder = this.holder;
        TranslationHistoryAdapter translationHistoryAdapter = this.host;
        switch (this.actionType) {
            case 0:
                // The swipe menu is closed before acting, so the row is back to its normal
                // position even when no listener is attached.
                translationViewHolder.swipeLayout.close();
                DialogueSocketListener dialogueSocketListener = translationHistoryAdapter.listener;
                if (dialogueSocketListener != null) {
                    DialogueTranslationActivity dialogueTranslationActivity = dialogueSocketListener.activity;
                    // "clipboard" is the clipboard system service name; when the service is
                    // unavailable, nothing is copied and no toast appears.
                    ClipboardManager clipboardManager = (ClipboardManager) dialogueTranslationActivity.getSystemService("clipboard");
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("翻译记录", translationHistoryItem.getSourceText() + "\n" + translationHistoryItem.getTranslatedText()));
                        Toast.makeText(dialogueTranslationActivity, "已复制", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Every value other than 0 lands here and means delete.
            default:
                translationViewHolder.swipeLayout.close();
                DialogueSocketListener dialogueSocketListener2 = translationHistoryAdapter.listener;
                if (dialogueSocketListener2 != null) {
                    DialogueTranslationActivity dialogueTranslationActivity2 = dialogueSocketListener2.activity;
                    // The delete task runs only from the confirm button; the cancel button has no
                    // action and just closes the dialog.
                    Dialog dialogueSocketListener2ShowConfirmDialog = AppUtils.showConfirmDialog(dialogueTranslationActivity2, "删除这条翻译记录？", "删除后无法恢复。", "删除", new TaskRunnable(dialogueTranslationActivity2, 7, translationHistoryItem), "取消", null);
                    if (dialogueSocketListener2ShowConfirmDialog != null) {
                        // Lets back or a tap outside dismiss the dialog without deleting.
                        dialogueSocketListener2ShowConfirmDialog.setCancelable(true);
                    }
                }
                break;
        }
    }
}
