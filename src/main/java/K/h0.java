/*
 * Project view property animator (ViewPropertyAnimatorCompat in the project's form): a sets the
 * target alpha, b cancels, d sets the listener.
 */
package K;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public final class h0 {

    public final ViewPropertyAnimatorCompat animator;

    public h0(ViewPropertyAnimatorCompat animator) {
        this.animator = animator;
    }

    public void a(float alpha) {
        animator.alpha(alpha);
    }

    public void b() {
        animator.cancel();
    }

    public void d(ViewPropertyAnimatorListener listener) {
        animator.setListener(listener);
    }
}
