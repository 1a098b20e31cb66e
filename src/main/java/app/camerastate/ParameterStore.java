/*
 * The camera parameters last applied to the open camera, readable from any thread; EXECUTOR is the
 * thread parameter reads and writes are queued on.
 */
package app.camerastate;

import camera.params.CameraOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class ParameterStore {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public final AtomicReference<CameraOptions> current = new AtomicReference<>();
}
