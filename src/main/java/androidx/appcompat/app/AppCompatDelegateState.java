/*
 * Project app-compat delegate state (AppCompatDelegateImpl in the project's form): the action mode
 * shown in the context bar actionModeView (or the popup actionModePopup, shown by
 * showActionModePopup), the window, the sub-decor, the running fade and the AppCompatCallback told
 * when a mode ends. updateBackInvokedCallbackState keeps the system back callback in step with the
 * action mode.
 */
package androidx.appcompat.app;

import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.appcompat.view.menu.MenuBuilder;

public class AppCompatDelegateState {

    public Window window;
    public Object appCompatCallback;
    public androidx.appcompat.view.ActionMode actionMode;
    public ActionBarContextView actionModeView;
    public PopupWindow actionModePopup;
    public Runnable showActionModePopup;
    public ViewPropertyAnimatorCompat fadeAnim;
    public ViewGroup subDecor;
    /** The dispatcher the back callback is registered with, and the callback while registered. */
    public OnBackInvokedDispatcher dispatcher;
    public OnBackInvokedCallback backCallback;

    /** Registers a back callback that ends the action mode while one is shown, and removes it otherwise. */
    public void updateBackInvokedCallbackState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || dispatcher == null) {
            return;
        }
        boolean intercept = actionMode != null;
        if (intercept && backCallback == null) {
            backCallback = () -> {
                if (actionMode != null) {
                    actionMode.finish();
                }
            };
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backCallback);
        } else if (!intercept && backCallback != null) {
            dispatcher.unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    /**
     * Set while checkCloseActionMenu reports a closing menu, so a close triggered by the report is
     * not reported again.
     */
    public boolean closingActionMenu;

    /** Reports the closed action-bar menu to the window callback (feature 108). */
    public void checkCloseActionMenu(MenuBuilder menu) {
        if (closingActionMenu) {
            return;
        }
        closingActionMenu = true;
        Window.Callback callback = window != null ? window.getCallback() : null;
        if (callback != null) {
            callback.onPanelClosed(108, menu);
        }
        closingActionMenu = false;
    }
}
