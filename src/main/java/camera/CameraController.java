/*
 * Runs one camera session: the start routine opens the lens and starts the preview, the frame task
 * feeds preview frames to the scanner, the orientation routine follows the device rotation, and the
 * device routine stops and closes the camera. All of them run on one executor, in the order queued.
 */
package camera;

import app.dispatch.TaskDispatcher;
import app.dispatch2.MultiCallback;
import app.lifecycle.DeviceRoutine;
import app.lifecycle.OrientationRoutine;
import app.lifecycle.StartRoutine;
import app.orientation.OrientationMonitor;
import app.rotation.RotationListener;
import app.routines.DeviceAction;
import camera.focus.CameraSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CameraController {
    /** The single camera thread every controller queues its routines on. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public final StartRoutine startRoutine;
    public final DeviceRoutine deviceRoutine;
    public final OrientationRoutine orientationRoutine;
    public final Runnable frameTask;
    public final MultiCallback captureTask;
    public final CameraSession focusSession;
    public final CameraSession parameterSession;
    /** primary: the CameraDevice, secondary: the lens selector. */
    public final MultiCallback lensChooser;
    /** Holds the device the parameter updates go to. */
    public final DeviceAction deviceHolder;
    public final ExecutorService executor;
    /** Set when the start routine is queued, cleared by stop(). */
    public boolean active = false;

    public CameraController(StartRoutine startRoutine, DeviceRoutine deviceRoutine, OrientationRoutine orientationRoutine,
                            Runnable frameTask, MultiCallback captureTask, CameraSession focusSession,
                            CameraSession parameterSession, MultiCallback lensChooser, DeviceAction deviceHolder,
                            ExecutorService executor) {
        this.startRoutine = startRoutine;
        this.deviceRoutine = deviceRoutine;
        this.orientationRoutine = orientationRoutine;
        this.frameTask = frameTask;
        this.captureTask = captureTask;
        this.focusSession = focusSession;
        this.parameterSession = parameterSession;
        this.lensChooser = lensChooser;
        this.deviceHolder = deviceHolder;
        this.executor = executor;
    }

    public boolean isRunning() {
        return active;
    }

    /** Whether the camera is running and open, so its preview is showing. */
    public boolean isReady() {
        return active && deviceHolder.device.nativeCamera != null;
    }

    /** Stops following the rotation and queues the device routine, which closes the camera. */
    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        OrientationMonitor monitor = (OrientationMonitor) orientationRoutine.monitor;
        ((RotationListener) monitor.listener).disable();
        monitor.routine = null;
        executor.execute(deviceRoutine);
    }

    /** The lens selector while the camera is open, null otherwise. */
    public TaskDispatcher currentCamera() {
        if (!active || deviceHolder.device.nativeCamera == null) {
            return null;
        }
        return (TaskDispatcher) lensChooser.secondary;
    }
}
