/*
 * Helper bound to one TextView (TaskDispatcher kind 8 keeps one as its target).
 */
package widget;

import android.widget.TextView;

public final class TextViewHelper {

    public final TextView view;

    public TextViewHelper(TextView view) {
        this.view = view;
    }
}
