/*
 * Project window-insets listener (OnApplyWindowInsetsListener in the project's form): k returns
 * the insets left after the view applied what it needs.
 */
package K;

import android.view.View;

public interface ApplyWindowInsetsListener {

    WindowInsetsHolder k(View view, WindowInsetsHolder insets);
}
