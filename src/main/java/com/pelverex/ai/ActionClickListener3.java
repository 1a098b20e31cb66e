/*
 * Click listener of many screens' buttons; the action type and arguments are those of
 * SaveClickListener, which does the work.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Holds no state besides the delegate, so clicks on every view it is set on go to that one
 * SaveClickListener instance.
 */
public final class ActionClickListener3 implements View.OnClickListener {
    private final SaveClickListener delegate;

    public ActionClickListener3(int actionType, Object host, Object firstArg, Object secondArg) {
        // Each constructor passes its arguments unchanged and in the same order to the matching
        // SaveClickListener constructor; actionType comes first here but last in the dialog form.
        this.delegate = new SaveClickListener(actionType, host, firstArg, secondArg);
    }

    public ActionClickListener3(androidx.appcompat.app.AlertDialog dialog, Object host, Object firstArg, int actionType) {
        this.delegate = new SaveClickListener(dialog, host, firstArg, actionType);
    }

    public ActionClickListener3(ProductDetailActivity host, EditText editText, TextView payButton, TextView extraView) {
        this.delegate = new SaveClickListener(host, editText, payButton, extraView);
    }

    @Override
    public void onClick(View view) {
        delegate.onClick(view);
    }
}
