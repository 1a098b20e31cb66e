/*
 * Project window-insets listener (OnApplyWindowInsetsListener in the project's form):
 * onApplyWindowInsets returns the insets left after the view applied what it needs.
 */
package K;

import android.view.View;

public interface ApplyWindowInsetsListener {

    WindowInsetsHolder onApplyWindowInsets(View view, WindowInsetsHolder insets);
}
