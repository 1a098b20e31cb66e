/*
 * Project animator listener (ViewPropertyAnimatorListenerAdapter in the project's form) for the
 * end of an action mode: when the context bar has faded out it is hidden and killed, the popup
 * dismissed, the fade dropped and the insets applied again. owner is the MultiCallback whose
 * secondary is the AppCompatDelegateState delegate.
 */
package androidx.appcompat.app;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.ViewCompat;

import app.dispatch2.MultiCallback;

public final class ActionModeFadeListener extends ViewPropertyAnimatorListenerAdapter {

    public final int kind;
    public final Object owner;

    public ActionModeFadeListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(View view) {
        AppCompatDelegateState delegate = (AppCompatDelegateState) ((MultiCallback) owner).secondary;
        delegate.actionModeView.setVisibility(View.GONE);
        if (delegate.actionModePopup != null) {
            delegate.actionModePopup.dismiss();
        } else {
            ViewParent parent = delegate.actionModeView.getParent();
            if (parent instanceof View) {
                ViewCompat.requestApplyInsets((View) parent);
            }
        }
        delegate.actionModeView.killMode();
        delegate.fadeAnim.setListener(null);
        delegate.fadeAnim = null;
        ViewCompat.requestApplyInsets(delegate.subDecor);
    }
}
