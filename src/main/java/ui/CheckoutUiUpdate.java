/*
 * Prepares a view for the animation about to start on it: the view is shown and keeps the
 * callback holder of the animation as its tag.
 */
package ui;

import android.view.View;

import sytafen.retrofit2.MultiCallbackHolder;

public final class CheckoutUiUpdate {

    private CheckoutUiUpdate() {
    }

    public static void dispatchStart(View view, MultiCallbackHolder holder) {
        view.setTag(holder);
        view.setVisibility(View.VISIBLE);
    }
}
