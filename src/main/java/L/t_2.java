/*
 * Project accessibility action (AccessibilityViewCommand in the project's form): m performs the
 * action on the view and tells whether it was handled.
 */
package L;

import android.view.View;

public interface t_2 {

    boolean m(View view);
}
