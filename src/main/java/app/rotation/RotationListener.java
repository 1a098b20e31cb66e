/*
 * Orientation sensor listener of the camera screen: forwards each known angle to its monitor.
 */
package app.rotation;

import android.content.Context;
import android.view.OrientationEventListener;

import app.orientation.OrientationMonitor;

public final class RotationListener extends OrientationEventListener {
    public OrientationMonitor monitor;

    public RotationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN && monitor != null) {
            monitor.onOrientationChanged(orientation);
        }
    }
}
