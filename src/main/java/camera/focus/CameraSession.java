package camera.focus;

import scan.CameraDevice;

import java.util.concurrent.ExecutorService;

public final class CameraSession {
    public final CameraDevice camera;
    public final ExecutorService executor;

    public CameraSession(CameraDevice device, ExecutorService executor) {
        this.camera = device;
        this.executor = executor;
    }
}
