/*
 * Project helper: the ViewCompat accessibility calls the pager code makes, and the map of views
 * to their running property animators.
 */
package K;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import java.util.WeakHashMap;

public final class X_2 {

    /** View -> its property animator, created on first use. */
    public static WeakHashMap a = null;

    private X_2() {
    }

    /** The view's property animator, kept in a. */
    public static h0 a(View view) {
        if (a == null) {
            a = new WeakHashMap();
        }
        h0 animator = (h0) a.get(view);
        if (animator == null) {
            animator = new h0(ViewCompat.animate(view));
            a.put(view, animator);
        }
        return animator;
    }

    /** Tells the parent that the view's accessibility state changed (changeType as in AccessibilityEvent). */
    public static void g(View view, int changeType) {
        AccessibilityManager manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent != null) {
            try {
                parent.notifySubtreeAccessibilityStateChanged(view, view, changeType);
            } catch (AbstractMethodError e) {
                // 旧版自定义 ViewParent 未实现该方法
            }
        }
    }

    public static void i(View view, int actionId) {
        ViewCompat.removeAccessibilityAction(view, actionId);
    }

    /** Replaces the view's accessibility action with one that runs command (no label). */
    public static void j(View view, Object action, Object command) {
        ViewCompat.replaceAccessibilityAction(view, (AccessibilityNodeInfoCompat.AccessibilityActionCompat) action, null,
                (AccessibilityViewCommand) command);
    }
}
