/*
 * Click listener for the log panel's clear button (code 7): empties the log text.
 */
package listeners;

import android.view.View;

import com.pelverex.ai.view.LogView;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final LogView owner;

    public ButtonClickListener(LogView owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        this.owner.logText.setText("");
    }
}
