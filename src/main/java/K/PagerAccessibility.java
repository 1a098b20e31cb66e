/*
 * Project helper: the ViewCompat accessibility calls the pager code makes.
 */
package K;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class PagerAccessibility {

    private PagerAccessibility() {
    }

    /** Tells the parent that the view's accessibility state changed (changeType as in AccessibilityEvent). */
    public static void notifyStateChanged(View view, int changeType) {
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

    public static void removeAction(View view, int actionId) {
        ViewCompat.removeAccessibilityAction(view, actionId);
    }

    /** Replaces the view's accessibility action with one that runs command (no label). */
    public static void replaceAction(View view, Object action, Object command) {
        ViewCompat.replaceAccessibilityAction(view, (AccessibilityNodeInfoCompat.AccessibilityActionCompat) action, null,
                (AccessibilityViewCommand) command);
    }
}
