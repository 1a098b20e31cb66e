/*
 * Restores a screen after a failure, on its UI thread. Kind 9: the result screen's analysis failed
 * (target is the AddressManager whose target is the CombinedResultActivity): progress hidden, start
 * enabled again. Kind 29: the refund detail screen could not read the logistics reply (target is
 * its submit button): the button is restored as after a failed logistics query.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.TextView;

import core.AddressManager;

public final class UiTask implements Runnable {
    public final Object target;
    public final int kind;

    public UiTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 29: {
                TextView view = (TextView) target;
                new RefundQueryFailureTask(new RefundQueryHolder(26, view.getContext(), null, null), view, RefundQueryFailureTask.HANDLER_QUERY_FAILED).run();
                return;
            }
            default: {
                CombinedResultActivity activity = (CombinedResultActivity) ((AddressManager) target).target;
                activity.progressBar.setVisibility(View.GONE);
                activity.startButton.setEnabled(true);
                activity.hideLoadingPanel();
                return;
            }
        }
    }
}
