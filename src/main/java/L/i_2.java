/*
 * Project accessibility node (AccessibilityNodeInfoCompat in the project's form): a is the platform
 * node it wraps.
 */
package L;

import android.view.accessibility.AccessibilityNodeInfo;

public class i_2 {

    public final AccessibilityNodeInfo a;

    public i_2(AccessibilityNodeInfo info) {
        a = info;
    }
}
