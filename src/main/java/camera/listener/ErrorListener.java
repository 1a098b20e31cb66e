/*
 * Feeds a camera's preview frames to the fragment attached to it; start begins the preview
 * callbacks. DEFAULT is for a device without one and does nothing.
 */
package camera.listener;

import app.calibrate.TakePicFragment;

public interface ErrorListener {

    ErrorListener DEFAULT = new ErrorListener() {
        @Override
        public void attach(TakePicFragment listener) {
        }

        @Override
        public void start() {
        }
    };

    void attach(TakePicFragment listener);

    void start();
}
