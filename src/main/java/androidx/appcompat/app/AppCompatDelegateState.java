/*
 * Project app-compat delegate state (AppCompatDelegateImpl in the project's form): the action mode
 * u shown in the context bar v (or the popup w, shown by x), the window l, the sub-decor A, the
 * running fade y and the AppCompatCallback n_2 told when a mode ends. J keeps the system back
 * callback in step with the action mode.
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

    public Window l;
    public Object n_2;
    public androidx.appcompat.view.ActionMode u;
    public ActionBarContextView v;
    public PopupWindow w;
    public Runnable x;
    public ViewPropertyAnimatorCompat y;
    public ViewGroup A;
    /** The dispatcher the back callback is registered with, and the callback while registered. */
    public OnBackInvokedDispatcher dispatcher;
    public OnBackInvokedCallback backCallback;

    /** Registers a back callback that ends the action mode while one is shown, and removes it otherwise. */
    public void J() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || dispatcher == null) {
            return;
        }
        boolean intercept = u != null;
        if (intercept && backCallback == null) {
            backCallback = () -> {
                if (u != null) {
                    u.finish();
                }
            };
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backCallback);
        } else if (!intercept && backCallback != null) {
            dispatcher.unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    /** Set while q reports a closing menu, so a close triggered by the report is not reported again. */
    public boolean closingActionMenu;

    /** Reports the closed action-bar menu to the window callback (feature 108). */
    public void q(MenuBuilder menu) {
        if (closingActionMenu) {
            return;
        }
        closingActionMenu = true;
        Window.Callback callback = l != null ? l.getCallback() : null;
        if (callback != null) {
            callback.onPanelClosed(108, menu);
        }
        closingActionMenu = false;
    }
}
