/*
 * Holds at most one platform back callback: registerCallback adds one to the view's dispatcher
 * only while the field is null, and unregisterCallback removes it and clears the field so a later
 * register works again.
 */
package app.ui.transition;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.google.android.material.motion.MaterialBackHandler;

import java.util.Objects;

public class BackCallbackHelper {

    public OnBackInvokedCallback callback;

    public void registerCallback(MaterialBackHandler backPressedCallback, View view, boolean isBackProgressive) {
        if (callback != null) {
            return;
        }
        OnBackInvokedDispatcher dispatcher = view.findOnBackInvokedDispatcher();
        if (dispatcher == null) {
            return;
        }
        // Progressive back gets overlay priority, otherwise default; the field is assigned inside
        // this call, so it stays null when no dispatcher was found.
        dispatcher.registerOnBackInvokedCallback(isBackProgressive
                ? OnBackInvokedDispatcher.PRIORITY_OVERLAY
                : OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                (callback = createCallback(backPressedCallback)));
    }

    public void unregisterCallback(View view) {
        OnBackInvokedDispatcher dispatcher = view.findOnBackInvokedDispatcher();
        // Without a dispatcher the field is kept, so registerCallback keeps returning early.
        if (dispatcher == null) {
            return;
        }
        dispatcher.unregisterOnBackInvokedCallback(callback);
        callback = null;
    }

    public OnBackInvokedCallback createCallback(MaterialBackHandler backPressedCallback) {
        Objects.requireNonNull(backPressedCallback);
        return backPressedCallback::handleBackInvoked;
    }
}
