/*
 * Immutable pair holding a camera device and an executor service, both set once in the
 * constructor.
 */
package camera.focus;

import scan.CameraDevice;

import java.util.concurrent.ExecutorService;

public final class CameraSession {
    public final CameraDevice device;
    public final ExecutorService executor;

    public CameraSession(CameraDevice device, ExecutorService executor) {
        this.device = device;
        this.executor = executor;
    }
}
