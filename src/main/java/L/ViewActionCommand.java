/*
 * Accessibility action (a one-argument AccessibilityViewCommand): m performs the
 * action on the view and tells whether it was handled.
 */
package L;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public interface ViewActionCommand extends AccessibilityViewCommand {

    boolean m(View view);

    @Override
    default boolean perform(View view, CommandArguments arguments) {
        return m(view);
    }
}
