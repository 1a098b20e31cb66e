/*
 * Routes touch events by mode. Modes 0 and 1 forward to the owning TranslationHistoryAdapter's
 * onWordTouch for the given history item and differ only in the last boolean. Any other mode
 * treats owner as a PasswordEditHelper and target as its EditText. Owner and target must fit the
 * mode, or the casts in onTouch throw.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.util.PasswordEditHelper;

public final class MultiModeTouchListener implements View.OnTouchListener {
    public final int mode;
    public final Object owner;
    public final Object target;

    public MultiModeTouchListener(Object owner, int mode, Object target) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0:
                return ((TranslationHistoryAdapter) this.owner).onWordTouch((TextView) view, event, (TranslationHistoryItem) this.target, true);
            case 1:
                return ((TranslationHistoryAdapter) this.owner).onWordTouch((TextView) view, event, (TranslationHistoryItem) this.target, false);
            default:
                PasswordEditHelper passwordEditHelper = (PasswordEditHelper) this.owner;
                // A tap on the end drawable toggles the password mode
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText editText = (EditText) this.target;
                    // Index 2 of the relative compound drawables is the end drawable.
                    Drawable drawable = editText.getCompoundDrawablesRelative()[2];
                    if (drawable != null) {
                        // The hit zone starts 12 dp before the drawable. Example: width 300 px,
                        // end padding 16, drawable width 48 and density 2 give 300 − 16 − 48 − 24
                        // = 212, so taps at x ≥ 212 toggle.
                        float width = (editText.getWidth() - editText.getPaddingEnd()) - drawable.getBounds().width()
                                - 12.0f * passwordEditHelper.editText.getResources().getDisplayMetrics().density;
                        if (event.getX() >= width) {
                            passwordEditHelper.passwordMode = !passwordEditHelper.passwordMode;
                            passwordEditHelper.setPasswordVisible(passwordEditHelper.passwordMode);
                            passwordEditHelper.updateClearIcon();
                            return true;
                        }
                    }
                    // Returning false leaves other touches to the EditText's normal handling.
                    return false;
                }
                return false;
        }
    }
}
