/*
 * Clickable span on one practice chat message: mode 0 reads the English text aloud, and any other
 * mode reads the translation with the cn code. Both record the tapped index, clear greetingSent
 * and redraw before speaking, and differ only in whether the whole message is highlighted.
 * Underlining is turned off in every mode, so spans show without link styling.
 */
package com.pelverex.ai;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class LanguageClickSpan extends ClickableSpan {
    public final int mode;

    public LanguageClickSpan(SpeakingPracticeActivity activity, ChatMessage2 message2, int position, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = message2;
        this.index = position;
    }
    public final ChatMessage2 item;
    public final int index;
    public final SpeakingPracticeActivity activity;
    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0 -> {
                SpeakingPracticeActivity activity = this.activity;
                activity.greetingSent = false;
                activity.selectedIndex = index;
                // renderMessages runs before speak, so the new selection is redrawn first.
                activity.highlightWholeMessage = false;
                activity.renderMessages();
                activity.speak(item.text, "en");
                return;
            }
            default -> {
                SpeakingPracticeActivity activity = this.activity;
                activity.greetingSent = false;
                activity.selectedIndex = index;
                activity.highlightWholeMessage = true;
                activity.renderMessages();
                activity.speak(item.translation, "cn");
                return;
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        switch (mode) {
            case 0 -> textPaint.setUnderlineText(false);
            default -> textPaint.setUnderlineText(false);
        }
    }
}
