/*
 * The three outcomes a dialog reports through DialogActionListener, one per actionType branch.
 */
package com.pelverex.ai.util;

public interface DialogActionCallback {
    void onConfirm();
    void onCancel();
    void onSkip();
}
