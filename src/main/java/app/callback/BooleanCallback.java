/*
 * Told the current default display when a display registrar starts and whenever it changes.
 */
package app.callback;

import android.view.Display;

public interface BooleanCallback {
    void updateDisplay(Display display);
}
