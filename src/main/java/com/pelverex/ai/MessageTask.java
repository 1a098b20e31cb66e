/*
 * Shows a message on a screen's UI thread. Kind 24: a message of the result screen's analysis
 * (the owner's target is the CombinedResultActivity) goes to its result text.
 */
package com.pelverex.ai;

import core.AddressManager;

public final class MessageTask implements Runnable {
    public final AddressManager owner;
    public final int kind;
    public final String message;

    public MessageTask(AddressManager owner, int kind, String message) {
        this.owner = owner;
        this.kind = kind;
        this.message = message;
    }

    @Override
    public void run() {
        CombinedResultActivity activity = (CombinedResultActivity) owner.target;
        if (message != null) {
            activity.resultText.setText(message);
        }
    }
}
