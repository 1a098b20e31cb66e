/*
 * Links the rotation listener to the orientation routine: on each sensor change it reads the
 * screen rotation of the display and passes it on only when it has changed.
 */
package app.orientation;

import android.view.Display;

import com.pelverex.ai.service.MultiRoleCallback;

import app.lifecycle.OrientationRoutine;

public final class OrientationMonitor {
    /** The RotationListener that reports sensor angles here. */
    public Object listener;
    /** The display the preview is shown on: a MultiRoleCallback of kind 17 holding the Display. */
    public Object display;
    /** Receives rotation changes while the camera runs; null when stopped. */
    public OrientationRoutine routine;
    public int lastRotation = -1;

    public void onOrientationChanged(int angle) {
        int rotation = ((Display) ((MultiRoleCallback) display).target).getRotation() * 90;
        if (rotation == lastRotation) {
            return;
        }
        lastRotation = rotation;
        OrientationRoutine target = routine;
        if (target != null) {
            target.onRotation(rotation);
        }
    }
}
