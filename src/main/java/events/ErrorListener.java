/*
 * Told of an event raised by a capture screen.
 */
package events;

import app.calibrate.TakePicFragment;

public interface ErrorListener {
    void onEvent(TakePicFragment fragment);
}
