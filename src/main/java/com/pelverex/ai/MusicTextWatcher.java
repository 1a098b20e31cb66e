/*
 * Keeps MusicCreationActivity's character counter current: after each edit, afterTextChanged
 * passes the input, counter and hint views to updateTextCounter, while the two earlier hooks do
 * nothing.
 */
package com.pelverex.ai;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public final class MusicTextWatcher implements TextWatcher {
    @Override
    public final void afterTextChanged(Editable editable) {
        MusicCreationActivity.updateTextCounter(this.inputView, this.countView, this.hintView);
    }

    // 空实现
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    // 空实现
    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public final EditText inputView;
    public final TextView countView;
    public final TextView hintView;

    /**
     * The activity argument is not stored; only the three views are kept for the static call.
     */
    public MusicTextWatcher(MusicCreationActivity activity, EditText inputView, TextView countView, TextView hintView) {
        this.inputView = inputView;
        this.countView = countView;
        this.hintView = hintView;
    }
}
