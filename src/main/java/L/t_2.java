/*
 * Project accessibility action (AccessibilityViewCommand in the project's form): m performs the
 * action on the view and tells whether it was handled.
 */
package L;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public interface t_2 extends AccessibilityViewCommand {

    boolean m(View view);

    @Override
    default boolean perform(View view, CommandArguments arguments) {
        return m(view);
    }
}
